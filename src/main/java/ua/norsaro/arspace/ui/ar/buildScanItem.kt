/*
 * Wraps a saved scan's id and name, together with its point cloud, into a placeable scan item.
 */
package ua.norsaro.arspace.ui.ar

import ua.norsaro.arspace.ar.PlaceItem
import ua.norsaro.arspace.data.ScanMeta
import ua.norsaro.arspace.scan.ScanCloud

private suspend fun buildScanItem(meta: ScanMeta, cloud: ScanCloud): PlaceItem.Scan {
    return PlaceItem.Scan(meta.id, meta.name, cloud)
}
