/*
 * Wraps a stored scan's point cloud with the given id and name for placing, returning null when
 * loadScan finds nothing.
 */
package ua.norsaro.arspace.ui.ar

import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ar.PlaceItem

/** Об'єкт зі сканування → PlaceItem для постановки. */
suspend fun scanPlaceItem(app: AppState, id: String, name: String): PlaceItem.Scan? {
    val cloud = app.repo.loadScan(id) ?: return null
    return PlaceItem.Scan(id, name, cloud)
}
