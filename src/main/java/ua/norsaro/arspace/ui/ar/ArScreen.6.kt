package ua.norsaro.arspace.ui.ar

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ar.ArAudioPlayer
import ua.norsaro.arspace.ar.ArCommand
import ua.norsaro.arspace.ar.ArController
import ua.norsaro.arspace.ar.ArMode
import ua.norsaro.arspace.ar.ArUiState
import ua.norsaro.arspace.ar.ObjInfo
import ua.norsaro.arspace.ar.ScreenMarker
import ua.norsaro.arspace.ar.WindowSpec
import ua.norsaro.arspace.data.BoardPost
import ua.norsaro.arspace.data.ManualHere
import ua.norsaro.arspace.data.Poi

private fun likePost(
    scope: kotlinx.coroutines.CoroutineScope,
    app: ua.norsaro.arspace.AppState,
    boardPosts: SnapshotStateMap<String, BoardPost>,
    messageDelegate: MutableState<String>,
    p: BoardPost
) {
    scope.launch {
        // Name lookup and toggle share one runCatching, so a failure in either shows a message and
        // leaves the post in the map unchanged.
        runCatching {
            // A blank suggested name falls back to the guest label, so the like is never recorded
            // under an empty name.
            val me = app.board.suggestedName().ifBlank { "Гість" }
            app.board.toggleLike(p.id, me)
        }.onSuccess { (liked, count) ->
            boardPosts[p.id] = p.copy(liked = liked, likes = count)
        }.onFailure { setMessage(messageDelegate, it.message ?: "Не вдалося поставити вподобайку") }
    }
}

private fun deletePost(
    saveScope: kotlinx.coroutines.CoroutineScope,
    app: ua.norsaro.arspace.AppState,
    boardPosts: SnapshotStateMap<String, BoardPost>,
    ctl: ArController,
    messageDelegate: MutableState<String>,
    postId: String,
    objId: Long
) {
    saveScope.launch {
        runCatching { app.board.deletePost(postId) }
            .onSuccess {
                // The post and its AR object are removed only after the board delete succeeds; on
                // failure both stay.
                boardPosts.remove(postId)
                ctl.send(ArCommand.Remove(objId))
                setMessage(messageDelegate, "Допис видалено")
            }
            .onFailure { setMessage(messageDelegate, it.message ?: "Не вдалося видалити") }
    }
}

/** Запускає розпізнавання; вимагає спершу вийти з поточного режиму. */
private fun startRecognition(
    haptics: HapticFeedback,
    ctl: ArController,
    recognizingDelegate: MutableState<Boolean>,
    stDelegate: State<ArUiState>,
    messageDelegate: MutableState<String>
) {
    // Repeated taps while recognition is running are ignored without a message.
    if (getRecognizing(recognizingDelegate)) return
    if (getSt(stDelegate).mode != ArMode.EXPLORE) {
        setMessage(messageDelegate, "Спершу завершіть поточну дію")
        return
    }
    // The flag is set before the command is sent, so a second tap in between is already ignored.
    setRecognizing(recognizingDelegate, true)
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    ctl.send(ArCommand.Recognize)
}

private fun getLastManual(lastManualDelegate: MutableState<ManualHere?>): ManualHere? {
    return lastManualDelegate.value
}

private fun setLastManual(lastManualDelegate: MutableState<ManualHere?>, here: ManualHere?) {
    lastManualDelegate.value = here
}

/** «Назад»: скасовує поточний режим або закриває те, що відкрито, по черзі. */
private fun onBack(
    ctl: ArController,
    selectedObj: ObjInfo?,
    stDelegate: State<ArUiState>,
    createOpenDelegate: MutableState<Boolean>,
    selectedPoiDelegate: MutableState<String?>,
    cleanDelegate: MutableState<Boolean>
) {
    when (getSt(stDelegate).mode) {
        ArMode.PLACING -> ctl.send(ArCommand.CancelPlacing)
        ArMode.DRAW -> ctl.send(ArCommand.CancelDraw)
        ArMode.SCAN_SETUP, ArMode.SCANNING -> ctl.send(ArCommand.ExitScan)
        // Back does nothing during scan review.
        ArMode.SCAN_REVIEW -> Unit
        ArMode.EXPLORE -> when {
            // Each press closes one thing, in order: create panel, selected object, selected POI,
            // then clean mode off.
            getCreateOpen(createOpenDelegate) -> setCreateOpen(createOpenDelegate, false)
            selectedObj != null -> ctl.send(ArCommand.Select(null))
            getSelectedPoi(selectedPoiDelegate) != null -> setSelectedPoi(selectedPoiDelegate, null)
            else -> setClean(cleanDelegate, false)
        }
    }
}

private fun onObjectTap(ctl: ArController, selectedPoiDelegate: MutableState<String?>, id: Long) {
    // Selecting an object clears the POI selection so only one of them is selected.
    setSelectedPoi(selectedPoiDelegate, null)
    ctl.send(ArCommand.Select(id))
}

/** Аудіо перемикається плеєром; інакше відео цього вікна відкривається або закривається. */
private fun onWindowMediaTap(
    audio: ArAudioPlayer,
    videoIdDelegate: MutableState<Long?>,
    id: Long,
    spec: WindowSpec
) {
    val m = spec.media
    if (m != null && m.type == "audio") {
        // Audio and video never play together: audio closes the video, video stops the audio.
        setVideoId(videoIdDelegate, null)
        audio.toggle(id, m.url)
    } else {
        audio.stop()
        // Tapping the open window's video again closes it.
        setVideoId(videoIdDelegate, if (getVideoId(videoIdDelegate) == id) null else id)
    }
}

private fun onPoiTap(
    poi: Poi,
    ctl: ArController,
    selectedPoiDelegate: MutableState<String?>,
    createOpenDelegate: MutableState<Boolean>
) {
    setSelectedPoi(selectedPoiDelegate, poi.id)
    // Choosing a POI closes the create panel and deselects any AR object.
    setCreateOpen(createOpenDelegate, false)
    ctl.send(ArCommand.Select(null))
}

private fun onMarkerTap(ctl: ArController, m: ScreenMarker, selectedPoiDelegate: MutableState<String?>) {
    setSelectedPoi(selectedPoiDelegate, null)
    ctl.send(ArCommand.Select(m.id))
}

/** `onTorch` повертає, чи вдалося перемкнути ліхтарик. */
private fun onTorchToggle(
    onTorch: (Boolean) -> Boolean,
    torchOnDelegate: MutableState<Boolean>,
    messageDelegate: MutableState<String>
) {
    val want = !getTorchOn(torchOnDelegate)
    // Torch state changes only when `onTorch` reports success; otherwise the old value is kept.
    if (onTorch(want)) {
        setTorchOn(torchOnDelegate, want)
        setMessage(
            messageDelegate,
            if (want) "Ліхтарик увімкнено — AR знову бачить простір поруч" else "Ліхтарик вимкнено"
        )
    } else {
        setMessage(
            messageDelegate,
            "Ліхтарик в AR на цьому телефоні недоступний — увімкніть світло в кімнаті"
        )
    }
}
