package ua.norsaro.arspace.ui.ar

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ar.ArCommand
import ua.norsaro.arspace.ar.ArController
import ua.norsaro.arspace.ar.PlaceItem
import ua.norsaro.arspace.data.BonusEvent
import ua.norsaro.arspace.scan.ScanCloud

/**
 * Saves a freshly-measured [ScanCloud] and places it in the world as a [ua.norsaro.arspace.ar.PlaceItem.Scan].
 * If saving fails, the cloud is kept in [pendingCloud] and the user is asked to free space and retry.
 */
internal suspend fun saveAndPlaceScan(
    app: AppState,
    name: String,
    cloud: ScanCloud,
    ctl: ArController,
    pendingCloud: MutableState<ScanCloud?>,
    message: MutableState<String?>,
    bonusQueue: SnapshotStateList<BonusEvent>,
) {
    // Any exception from saveScan becomes null here, so a failed save leaves the cloud in
    // pendingCloud for a retry.
    val saved = runCatching {
        withContext(Dispatchers.IO) { app.repo.saveScan(name, cloud) }
    }.getOrNull()
    if (saved == null) {
        pendingCloud.value = cloud
        message.value = "Не вдалося зберегти скан — звільніть місце на телефоні й спробуйте ще раз"
        return
    }
    val (meta, bonus) = saved
    if (bonus != null) bonusQueue.add(bonus)
    // Scan mode is exited only after a successful save. On failure the user stays in scan with the
    // cloud kept.
    ctl.send(ArCommand.ExitScan)
    // Build the placeable item off the main thread.
    val item = withContext(Dispatchers.Default) {
        PlaceItem.Scan(meta.id, meta.name, cloud)
    }
    // Placement is sent after ExitScan and after any bonus is queued.
    ctl.send(ArCommand.Place(item))
    message.value = "Скан «${meta.name}» збережено. Торкніться поверхні — він стане там, а внизу можна вибрати, як його оживити"
}
