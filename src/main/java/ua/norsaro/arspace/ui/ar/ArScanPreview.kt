/*
 * Fetches the preview cloud by the scan's id, passing through whatever the repository returns,
 * including null.
 */
package ua.norsaro.arspace.ui.ar

import ua.norsaro.arspace.data.AppRepository
import ua.norsaro.arspace.data.ScanMeta
import ua.norsaro.arspace.scan.ScanCloud

suspend fun loadScanPreview(repo: AppRepository, meta: ScanMeta): ScanCloud? = repo.loadPreview(meta.id)
