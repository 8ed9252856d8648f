package ua.norsaro.arspace.ui.ar

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ar.ArCommand
import ua.norsaro.arspace.ar.ArController
import ua.norsaro.arspace.ar.ArEvent
import ua.norsaro.arspace.data.BoardPost
import ua.norsaro.arspace.data.LatLon

// ── Збереження на телефоні ─────────────────────────────────────────
/**
 * Зберегти об'єкт на телефоні. Якщо цей id уже збережено або збереження ще триває —
 * нічого не робить. caption — підпис; якщо його нема, береться відкладений підпис.
 */
private fun saveOnPhone(
    savingNow: HashSet<Long>,
    pendingCaption: HashMap<Long, String>,
    saveScope: CoroutineScope,
    savedPost: SnapshotStateMap<Long, String>,
    app: AppState,
    message: MutableState<String>,
    boardPosts: SnapshotStateMap<String, BoardPost>,
    ctl: ArController,
    approxWarned: MutableState<Boolean>,
    info: ArEvent.ShareInfo,
    showConfirm: Boolean,
    caption: String?,
) {
    if (postIdOf(savedPost, info) != null || info.id in savingNow) return
    val pick = geoOf(app, info)
    // Nothing is marked as saving here, so a later call retries once location is available.
    if (pick == null) {
        if (showConfirm) setMessage(
            message,
            "Немає геолокації — об'єкт лишиться лише до виходу з AR. Увімкніть геолокацію"
        )
        return
    }
    // No geometry means a silent return, even when showConfirm is set. Nothing is marked as
    // saving.
    val (label, geometry) = shareGeometry(info) ?: return
    // An explicit caption wins, even a blank one. A null caption takes and consumes the deferred
    // one, or "" if none was deferred.
    val text = caption ?: pendingCaption.remove(info.id).orEmpty()
    // Marked before launch so a repeat tap during the save defers its caption instead of starting
    // a second save. Both success and failure clear the mark.
    savingNow += info.id
    saveScope.launch {
        runCatching {
            app.board.saveOnPhone(
                app.board.suggestedName(),
                text,
                pick.lat,
                pick.lon,
                info.elev,
                label,
                geometry,
                pick.accuracyM?.toFloat(),
                pick.approx,
            )
        }.onSuccess { post ->
            savingNow.remove(info.id)
            // A failed deleteLocal is ignored, so the extra local record can remain, but savedPost
            // keeps the first post id.
            if (savedPost[info.id] != null) {
                // Гонка: інше збереження цього object id встигло першим →
                // прибираємо свіжозбережений запис.
                runCatching { app.board.deleteLocal(post.id) }
                return@onSuccess
            }
            savedPost[info.id] = post.id
            boardPosts[post.id] = post
            // Публічні координати — лише для не-наближених фіксів.
            ctl.send(
                ArCommand.SetPostId(
                    info.id,
                    post.id,
                    postTitle(post),
                    pick.takeUnless { it.approx }
                        ?.let { LatLon(it.lat, it.lon) },
                    pick.accuracyM,
                )
            )
            // Відкладений підпис (юзер набрав текст поки сейв ще був у дорозі).
            pendingCaption.remove(info.id)?.let { cap ->
                setCaption(saveScope, app, boardPosts, ctl, message, info.id, post.id, cap)
            }
            // The approximate-fix note is shown once per approxWarned flag and replaces the save
            // confirmation.
            if (pick.approx && !getApproxWarned(approxWarned)) {
                setApproxWarned(approxWarned, true)
                setMessage(message, approxNote(app))
            } else if (showConfirm) {
                setMessage(
                    message,
                    "Збережено на телефоні — з'явиться тут наступного разу. " +
                            "Опублікувати можна будь-коли"
                )
            }
        }.onFailure { e ->
            savingNow.remove(info.id)
            // The exception message is shown when it has one.
            if (showConfirm) setMessage(
                message,
                e.message ?: "Не вдалося зберегти на телефоні"
            )
        }
    }
}

/**
 * Кнопка/тап "Зберегти" посеред AR. Для вже збереженого об'єкта оновлює підпис,
 * поки збереження триває — відкладає підпис, інакше зберігає об'єкт. Нічого НЕ видаляє.
 */
private fun keepOnPhone(
    savingNow: HashSet<Long>,
    pendingCaption: HashMap<Long, String>,
    savedPost: SnapshotStateMap<Long, String>,
    saveScope: CoroutineScope,
    app: AppState,
    boardPosts: SnapshotStateMap<String, BoardPost>,
    ctl: ArController,
    message: MutableState<String>,
    approxWarned: MutableState<Boolean>,
    info: ArEvent.ShareInfo,
    caption: String,
) {
    val postId = postIdOf(savedPost, info)
    if (postId != null) {
        // A blank caption keeps the stored caption and only repeats the confirmation.
        if (caption.isNotBlank()) {
            setCaption(saveScope, app, boardPosts, ctl, message, info.id, postId, caption)
        } else {
            setMessage(
                message, "Збережено на телефоні — з'явиться тут наступного разу. " +
                        "Опублікувати можна будь-коли"
            )
        }
        return
    }
    val pinId = info.id
    // Збереження ще триває — відкладаємо підпис: доки нема postId, setCaption
    // нема до чого застосувати.
    if (pinId in savingNow) {
        // A blank caption never overwrites an earlier deferred one. A later non-blank caption
        // replaces it.
        if (caption.isNotBlank()) pendingCaption[pinId] = caption
        return
    }
    saveOnPhone(
        savingNow,
        pendingCaption,
        saveScope,
        savedPost,
        app,
        message,
        boardPosts,
        ctl,
        approxWarned,
        info,
        showConfirm = true,
        caption = caption,
    )
}
