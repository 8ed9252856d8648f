package ua.norsaro.arspace.ui.ar

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ar.ArCommand
import ua.norsaro.arspace.ar.ArController
import ua.norsaro.arspace.ar.ArEvent
import ua.norsaro.arspace.ar.PlaceItem
import ua.norsaro.arspace.data.BonusEvent

/** Turns the photo frame into a 3D scan off the main thread, then leaves scan mode and
 *  places the finished model; on failure only the banner changes. */
suspend fun applyPhotoScan(
    ctl: ArController,
    message: MutableState<String?>,
    e: ArEvent.PhotoFrame,
    app: AppState,
    bonusQueue: SnapshotStateList<BonusEvent>,
) {
    message.value = "Робимо 3D-модель з кадру…"
    // Conversion runs on Dispatchers.Default, and the state writes stay on the caller's context.
    val result = withContext(Dispatchers.Default) { convertPhotoToScan(e, app) }
    if (result == null) {
        message.value = "Не вдалося зробити модель з кадру — спробуйте ще раз"
        return
    }
    result.third?.let { bonusQueue.add(it) }   // bonus for saving the scan
    val scan = result.first
    // This is reached only after a successful conversion. On failure the function returns earlier,
    // so scan mode stays on.
    ctl.send(ArCommand.ExitScan)
    ctl.send(ArCommand.Place(PlaceItem.Scan(scan.id, scan.name, result.second)))
    // The count is the number of points in the converted cloud.
    message.value = "Готово (${result.second.size} точок)! Торкніться поверхні, щоб поставити, — внизу можна «Оживити»"
}
