package ua.norsaro.arspace.ui.ar

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ar.ArCommand
import ua.norsaro.arspace.ar.ArController
import ua.norsaro.arspace.ar.ArEvent
import ua.norsaro.arspace.ar.ArUiState
import ua.norsaro.arspace.ar.GeoFusion
import ua.norsaro.arspace.ar.SharePurpose
import ua.norsaro.arspace.data.BoardPost
import ua.norsaro.arspace.data.LatLon

/**
 * "Перезаписати" місце: якщо пост уже є — оновлюємо його координати/геометрію через Board.update
 * (id стабільний), інакше зберігаємо об'єкт на телефоні як новий.
 */
internal fun updatePlace(saveScope: kotlinx.coroutines.CoroutineScope, savedPost: SnapshotStateMap<Long, String>, savingNow: HashSet<Long>, pendingCaption: HashMap<Long, String>, app: AppState, message: MutableState<String?>, boardPosts: SnapshotStateMap<String, BoardPost>, ctl: ArController, approxWarned: MutableState<Boolean>, animNote: MutableState<String?>, info: ArEvent.ShareInfo, quiet: Boolean) {
    val pid = postIdOf(savedPost, info)
    if (pid == null) {                                                  // поста ще немає → звичайне збереження
        saveOnPhone(savingNow, pendingCaption, saveScope, savedPost, app, message, boardPosts, ctl, approxWarned, info, !quiet)
        return
    }
    val pick = geoOf(app, info)
    if (pick == null) { showMessage(message, "Немає геолокації — не вдалося зберегти місце"); return }
    // With no geometry, this returns without any message.
    val (_, obj) = shareGeometry(info) ?: return
    saveScope.launch {
        runCatching { app.board.update(pid, pick.lat, pick.lon, info.elev, obj,
            accuracyM = pick.accuracyM?.toFloat(), approx = pick.approx, manualGeo = info.manualGeo) }
            .onSuccess { post ->
                boardPosts[post.id] = post
                // An approximate fix is saved to the board, but it is never bound to the scene
                // object, which keeps no post id or position from it.
                if (!pick.approx) ctl.send(ArCommand.SetPostId(info.id, post.id, postTitle(post),
                    LatLon(pick.lat, pick.lon), pick.accuracyM))
                // The animation note is read and then cleared, so it is shown at most once. It is
                // also cleared on failure.
                val anim = readAnimNote(animNote)
                writeAnimNote(animNote, null)
                // quiet=false → повідомлення показуємо завжди; quiet=true → лише коли є нотатка
                // анімації або місце приблизне (approx треба пояснити).
                if (!quiet || anim != null || pick.approx) {
                    // The message is chosen in this order: animation note, then the
                    // approximate-place note, then a precision label. That label comes from the
                    // object's own coordinates if it has them, otherwise from the GPS accuracy.
                    val note = anim ?: if (pick.approx) approxNote(app) else
                        if (info.lat != null) "Місце збережено ✓ (точність ${GeoFusion.label(info.geoAccuracy?.toDouble())})"
                        else "Місце збережено (GPS ${GeoFusion.label(pick.accuracyM)}) — точніше збережемо автоматично"
                    showMessage(message, note)
                }
            }
            .onFailure { writeAnimNote(animNote, null); showMessage(message, it.message ?: "Не вдалося зберегти місце") }
    }
}

/**
 * Скоригувати координати збереженого місця за ShareInfo.
 * Якщо рефайн спрацював — оновлюємо пост у boardPosts; помилки ігноруємо.
 */
internal fun refinePlace(saveScope: kotlinx.coroutines.CoroutineScope, savedPost: SnapshotStateMap<Long, String>, app: AppState, boardPosts: SnapshotStateMap<String, BoardPost>, info: ArEvent.ShareInfo) {
    val pid = postIdOf(savedPost, info) ?: return                        // ще не збережено — нічого рефайнити
    // A refine needs both lat and lon. Otherwise nothing is sent.
    val lat = info.lat ?: return; val lon = info.lon ?: return
    saveScope.launch {
        // Only coordinates change here. Geometry is passed as null and the place is marked as not
        // approximate.
        runCatching { app.board.update(pid, lat, lon, info.elev, null, accuracyM = info.geoAccuracy, approx = false) }
            .onSuccess { post -> boardPosts[post.id] = post }
        // помилки ігноруємо
    }
}

/** "Показати на головній мапі": шукаємо збережений пост; якщо його ще немає — просимо авто-збереження. */
private fun placeOnMap(
    savedPost: SnapshotStateMap<Long, String>, ctl: ArController, app: AppState,
    onMap: () -> Unit, st: State<ArUiState>,
    boardPosts: SnapshotStateMap<String, BoardPost>,
    message: MutableState<String?>, objId: Long,
) {
    val info = readUiState(st).objects.find { it.id == objId }
    // Шукаємо пост у порядку: ObjInfo.postId → savedPost map → не знайдено.
    val pid = info?.postId ?: savedPost[objId]
    val post = pid?.let { boardPosts[it] }
    if (post == null) {
        showMessage(message, "Зачекайте секунду — зберігаємо об'єкт, потім поставте його на мапі")
        // The object is not placed yet. An autosave is requested and the user must tap again once
        // it finishes.
        ctl.send(ArCommand.Share(objId, SharePurpose.AUTOSAVE))   // підстрахуємо збереження
        return
    }
    // Selection is cleared before switching to the map.
    ctl.send(ArCommand.Select(null))
    app.placeOnMap.value = post
    onMap()
}

/** Вибране фото → 3D-об'єкт; перетворення виконується в корутині. */
private fun onPhotoPicked(
    scope: kotlinx.coroutines.CoroutineScope, message: MutableState<String?>, ctl: ArController, context: Context,
    app: AppState, bonusQueue: SnapshotStateList<ArBonusEntry>,
    uri: Uri?,
) {
    // A cancelled picker gives null.
    if (uri == null) return
    showMessage(message, "Перетворюємо зображення на 3D…")
    scope.launch { convertPhoto(ctl, context, uri, app, message, bonusQueue) }
}
