/*
 * Saves a point cloud under a name through the repository, returning its metadata and any bonus
 * earned.
 */
package ua.norsaro.arspace.ui.ar

import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.data.BonusEvent
import ua.norsaro.arspace.data.ScanMeta
import ua.norsaro.arspace.scan.ScanCloud

private suspend fun saveScanEntry(app: AppState, name: String, cloud: ScanCloud): Pair<ScanMeta, BonusEvent?> =
    app.repo.saveScan(name, cloud)
