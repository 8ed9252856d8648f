/*
 * Loads the image at the uri, converts it to a point cloud and saves it as a scan on
 * Dispatchers.Default, then queues any returned bonus, sends a Place command to the controller and
 * reports the point count.
 */
package ua.norsaro.arspace.ui.ar

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ar.ArCommand
import ua.norsaro.arspace.ar.ArController
import ua.norsaro.arspace.ar.PlaceItem
import ua.norsaro.arspace.data.BonusEvent
import ua.norsaro.arspace.scan.PhotoTo3D

/** Імпорт фото → 3D-модель, яку можна поставити на поверхню. */
suspend fun importPhoto(
    controller: ArController, context: Context, uri: Uri,
    app: AppState, message: MutableState<String?>, bonusQueue: SnapshotStateList<BonusEvent>,
) {
    val built = withContext(Dispatchers.Default) {
        // getOrNull turns any exception from loading, converting or saving into null, so such
        // failures end at the same error message as an unreadable image.
        runCatching {
            // A null bitmap leaves withContext early with null, so nothing is converted or saved.
            val bmp = PhotoTo3D.load(context, uri) ?: return@withContext null
            val cloud = PhotoTo3D.convert(bmp)
            val (meta, bonus) = app.repo.saveScan("Фото-модель", cloud)
            Triple(meta, cloud, bonus)
        }.getOrNull()
    }
    if (built == null) { message.value = "Не вдалося відкрити зображення"; return }
    val (meta, cloud, bonus) = built
    // Nothing is queued when saveScan returns no bonus.
    bonus?.let { bonusQueue.add(it) }
    controller.send(ArCommand.Place(PlaceItem.Scan(id = meta.id, title = meta.name, cloud = cloud)))
    message.value = "3D-модель готова (${cloud.size} точок) — торкніться поверхні, щоб поставити"
}
