package ua.norsaro.arspace.ui.ar

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.HashMap
import java.util.HashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ar.ArCommand
import ua.norsaro.arspace.ar.ArController
import ua.norsaro.arspace.ar.ArEvent
import ua.norsaro.arspace.data.BoardPost
import ua.norsaro.arspace.data.LatLon
import ua.norsaro.arspace.data.MarkVisibility

private fun publishShared(
    app: AppState,
    saveScope: CoroutineScope,
    message: MutableState<String>,
    savingNow: HashSet<Long>,
    pendingCaption: HashMap<Long, String>,
    savedPost: SnapshotStateMap<Long, String>,
    boardPosts: SnapshotStateMap<String, BoardPost>,
    ctl: ArController,
    approxWarned: MutableState<Boolean>,
    info: ArEvent.ShareInfo,
    name: String,
    caption: String,
    visibility: MarkVisibility,
) {
    // Without any location nothing is saved at all, not even on the phone.
    val pick = geoOf(app, info) ?: run {
        message.value = "Увімкніть геолокацію, щоб залишити допис у цьому місці"; return
    }
    // An approximate fix is never published; the share is kept on the phone instead, and the note
    // depends on whether precise location is allowed.
    if (pick.approx) {
        keepOnPhone(savingNow, pendingCaption, savedPost, saveScope, app, boardPosts, ctl, message, approxWarned, info, caption)
        message.value =
            if (!app.location.preciseAllowed()) approxNote(app)
            else "Місце ще не визначено точно (немає свіжого GPS або дозволено лише приблизне місце). Збережено на телефоні — опублікувати можна, щойно GPS уточниться"
        return
    }
    val geometry = shareGeometry(info) ?: run {
        message.value = "Цей об'єкт не можна опублікувати"; return
    }
    val (kind, geo) = geometry

    saveScope.launch {
        // Any publish failure falls back to a phone draft, so the caption is not lost.
        runCatching {
            app.board.publish(
                name, caption, visibility,
                pick.lat, pick.lon, info.elev,
                kind, geo,
            )
        }.onSuccess { res ->
            val oldId = postIdOf(savedPost, info)
            // oldId must be read before this line overwrites the entry; after it, the lookup would
            // return the new post id and the draft would never be deleted.
            savedPost[info.id] = res.post.id
            boardPosts[res.post.id] = res.post
            ctl.send(ArCommand.SetPostId(info.id, res.post.id, postTitle(res.post), LatLon(pick.lat, pick.lon), pick.accuracyM))
            // Після публікації чернетка на телефоні (phone:…) більше не потрібна.
            if (oldId != null && oldId != res.post.id && oldId.startsWith("phone:")) {
                // A failed local delete is ignored, so the board entry is still dropped and the
                // success message still shown.
                runCatching { app.board.deleteLocal(oldId) }
                boardPosts.remove(oldId)
            }
            message.value = res.message
        }.onFailure { e ->
            message.value = e.message ?: "Не вдалося опублікувати"
            // Не вдалося опублікувати — не втрачаємо введене: зберігаємо як чернетку на телефоні.
            keepOnPhone(savingNow, pendingCaption, savedPost, saveScope, app, boardPosts, ctl, message, approxWarned, info, caption)
        }
    }
}
