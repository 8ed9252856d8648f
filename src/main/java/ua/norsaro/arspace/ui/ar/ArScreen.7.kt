package ua.norsaro.arspace.ui.ar

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.HashMap
import java.util.HashSet
import kotlin.Pair
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ar.Anim
import ua.norsaro.arspace.ar.ArCommand
import ua.norsaro.arspace.ar.ArController
import ua.norsaro.arspace.ar.ArEvent
import ua.norsaro.arspace.ar.HistoricModel
import ua.norsaro.arspace.ar.NavTarget
import ua.norsaro.arspace.ar.ObjInfo
import ua.norsaro.arspace.ar.SharePurpose
import ua.norsaro.arspace.data.BoardPost
import ua.norsaro.arspace.data.MarkVisibility
import ua.norsaro.arspace.data.Poi
import ua.norsaro.arspace.data.ScanMeta

/**
 * pid!! throws if the object has no post, so call this only for a posted object; with a null pid
 * no delete starts.
 */
private fun confirmDeletePost(
    pid: String?, selectedObj: ObjInfo, saveScope: CoroutineScope,
    app: AppState, boardPosts: androidx.compose.runtime.snapshots.SnapshotStateMap<String, BoardPost>,
    ctl: ArController, message: androidx.compose.runtime.MutableState<String?>,
) { deletePost(saveScope, app, boardPosts, ctl, message, pid!!, selectedObj.id) }

private fun sendShareUpdate(ctl: ArController, selectedObj: ObjInfo) {
    ctl.send(ArCommand.Share(selectedObj.id, SharePurpose.UPDATE))
}

private fun openComments(p: BoardPost, commentsFor: MutableState<BoardPost?>) { commentsFor.value = p }

private fun chooseAnim(
    selectedObj: ObjInfo, pid: String?, ctl: ArController,
    animNote: MutableState<String?>, message: androidx.compose.runtime.MutableState<String?>,
    a: Anim,
) { setAlive(ctl, animNote, message, selectedObj.id, pid, a) }

private fun likeSelected(
    selPost: BoardPost,
    scope: CoroutineScope, app: AppState,
    boardPosts: androidx.compose.runtime.snapshots.SnapshotStateMap<String, BoardPost>,
    message: androidx.compose.runtime.MutableState<String?>,
) { likePost(scope, app, boardPosts, message, selPost) }

private fun openCommentsFor(
    selPost: BoardPost,
    commentsFor: androidx.compose.runtime.MutableState<BoardPost?>,
) { commentsFor.value = selPost }

private fun openReport(
    selPost: BoardPost,
    reportFor: androidx.compose.runtime.MutableState<BoardPost?>,
) { reportFor.value = selPost }

private fun deleteChosenPost(
    selPost: BoardPost, selectedObj: ObjInfo,
    saveScope: CoroutineScope, app: AppState,
    boardPosts: androidx.compose.runtime.snapshots.SnapshotStateMap<String, BoardPost>,
    ctl: ArController,
    message: androidx.compose.runtime.MutableState<String?>,
) { deletePost(saveScope, app, boardPosts, ctl, message, selPost.id, selectedObj.id) }

/** Hide all posts by the selected post's author on this device. */
private fun hideAuthorPosts(
    app: AppState, selPost: BoardPost, ctl: ArController,
    selectedObj: ObjInfo, message: androidx.compose.runtime.MutableState<String?>,
) {
    // The hidden author is recorded by id and name; "Друзі" → «Що показувати» can undo it, as the
    // message says.
    app.repo.hideAuthor(selPost.authorId, selPost.authorName)
    // Only the selected object is removed from the scene here.
    ctl.send(ArCommand.Remove(selectedObj.id))
    message.value = "Дописи «${selPost.authorName}» приховано. Повернути — «Друзі» → «Що показувати»"
}

private fun setHologram(
    ctl: ArController,
    selectedObj: ObjInfo,
    on: Boolean,
) { ctl.send(ArCommand.SetHolo(selectedObj.id, on)) }

private fun replayAnimation(
    ctl: ArController,
    selectedObj: ObjInfo,
) { ctl.send(ArCommand.Replay(selectedObj.id)) }

private fun removeObject(
    ctl: ArController, selectedObj: ObjInfo, pid: String?,
    saveScope: CoroutineScope,
    boardPosts: androidx.compose.runtime.snapshots.SnapshotStateMap<String, BoardPost>,
    app: AppState,
) {
    ctl.send(ArCommand.Remove(selectedObj.id))
    // Only posts whose id starts with "phone:" are saved again after removal; any other pid, or
    // none, just removes the object from the scene.
    if (pid != null && pid.startsWith("phone:")) {
        // Runs after Remove has been sent, so the saved phone state is written after the object
        // leaves the scene.
        saveScope.launch { persistPhonePost(boardPosts, pid, app) }
    }
}

private fun publishObject(
    ctl: ArController,
    selectedObj: ObjInfo,
) { ctl.send(ArCommand.Share(selectedObj.id, SharePurpose.PUBLISH)) }

private fun updateShared(
    ctl: ArController,
    selectedObj: ObjInfo,
) { ctl.send(ArCommand.Share(selectedObj.id, SharePurpose.UPDATE)) }

private fun chooseAnimAgain(
    selectedObj: ObjInfo, pid: String?, ctl: ArController,
    animNote: MutableState<String?>, message: androidx.compose.runtime.MutableState<String?>,
    a: Anim,
) { setAlive(ctl, animNote, message, selectedObj.id, pid, a) }

private fun setTimelineYear(
    selectedHistoric: HistoricModel, ctl: ArController,
    selectedObj: ObjInfo, year: androidx.compose.runtime.MutableFloatState, value: Float,
) {
    year.floatValue = value
    // The slider value is stored first, then the phase and opacity derived from it for this model
    // are sent to the scene.
    val (phase, opacity) = timelineValues(selectedHistoric, value)
    ctl.send(ArCommand.SetTimeline(selectedObj.id, phase, opacity))
}

private fun replayObject(
    ctl: ArController,
    selectedObj: ObjInfo,
) { ctl.send(ArCommand.Replay(selectedObj.id)) }

private fun removeCompared(
    ctl: ArController, selectedObj: ObjInfo,
    compare: androidx.compose.runtime.MutableState<Boolean>,
) {
    ctl.send(ArCommand.Remove(selectedObj.id))
    compare.value = false
}

private fun beginScanSetup(
    ctl: ArController,
    showTools: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The tools sheet is closed before scan setup begins.
    showTools.value = false
    ctl.send(ArCommand.BeginScanSetup)
}

private fun placeScanned(
    showTools: androidx.compose.runtime.MutableState<Boolean>,
    scope: CoroutineScope, ctl: ArController, app: AppState,
    message: androidx.compose.runtime.MutableState<String?>, meta: ScanMeta,
) {
    // The tools sheet is closed before the scan is placed.
    showTools.value = false
    placeScan(scope, ctl, app, message, meta.id, meta.name)
}

private fun pickPhoto(
    photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, *>,
    showTools: androidx.compose.runtime.MutableState<Boolean>,
) {
    showTools.value = false
    // ImageOnly limits the picker to images.
    photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

private fun clearScene(
    ctl: ArController,
    showTools: androidx.compose.runtime.MutableState<Boolean>,
) {
    showTools.value = false
    ctl.send(ArCommand.ClearScene)
}

/** Save a scanned model under the given name. */
private fun saveCloudScan(
    saveScope: CoroutineScope,
    pendingCloud: MutableState<ua.norsaro.arspace.scan.ScanCloud?>,
    cloud: ua.norsaro.arspace.scan.ScanCloud, ctl: ArController,
    app: AppState, message: MutableState<String?>,
    bonusQueue: SnapshotStateList<MoodEntry>, name: String,
) {
    // The dialog is closed at once. cloud is still passed in its own parameter, so the save does
    // not depend on pendingCloud.
    pendingCloud.value = null
    saveScope.launch {
        saveCloudToRepo(cloud, ctl, app, name, pendingCloud, message, bonusQueue)
    }
}

private fun exitScan(
    ctl: ArController,
    pendingCloud: MutableState<ua.norsaro.arspace.scan.ScanCloud?>,
) {
    // Closes the save prompt before leaving scan mode.
    pendingCloud.value = null
    ctl.send(ArCommand.ExitScan)
}

private fun resumeScan(
    ctl: ArController,
    pendingCloud: MutableState<ua.norsaro.arspace.scan.ScanCloud?>,
) {
    // Closes the save prompt so scanning can go on without it.
    pendingCloud.value = null
    ctl.send(ArCommand.ResumeScanning)
}

private fun stampText(
    ctl: ArController, showTextStamp: MutableState<Boolean>,
    message: MutableState<String?>, text: String, size: Float, surface: Boolean,
) {
    showTextStamp.value = false
    val shape = ua.norsaro.arspace.ar.Glyphs.text(text)
    // An empty shape sends no Stamp and only shows a message; the dialog is closed in both cases.
    if (shape.isEmpty()) message.value = "Порожній напис"
    else ctl.send(ArCommand.Stamp(shape, size, surface))
}

private fun stampSticker(
    ctl: ArController, showStickers: MutableState<Boolean>,
    sticker: ua.norsaro.arspace.ar.Sticker, size: Float, surface: Boolean,
) {
    showStickers.value = false
    ctl.send(ArCommand.Stamp(sticker.shape(), size, surface))
}

/** Close the window dialog and pick a photo. */
private fun pickWindowPhoto(
    photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, *>,
    windowDialog: MutableState<Pair<Long, ua.norsaro.arspace.ar.WindowSpec>?>,
) {
    // The window dialog is closed before the picker opens.
    windowDialog.value = null
    photoPicker.launch(
        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

/** Place a new window, or apply an edit to an existing one, re-sharing it
 *  if it already has a post. */
private fun placeOrUpdateWindow(
    editId: Long?, ctl: ArController,
    windowDialog: MutableState<Pair<Long, ua.norsaro.arspace.ar.WindowSpec>?>,
    st: State<ArSceneState>, spec: ua.norsaro.arspace.ar.WindowSpec,
) {
    windowDialog.value = null
    if (editId != null) {
        ctl.send(ArCommand.UpdateWindow(editId, spec))
        // Looks the object up in the current scene state; if it is missing or has no postId, the
        // edit stays local and nothing is re-shared.
        val info = st.value.objects.find { it.id == editId }
        // Re-shares only when the window already has a post, so an edited window that was never
        // published stays unpublished.
        if (info?.postId != null) ctl.send(ArCommand.Share(editId, SharePurpose.UPDATE))
    } else {
        ctl.send(ArCommand.PlaceWindow(spec, 1.4f))
    }
}

/** From the share prompt: keep the object on this phone. */
private fun keepPhotoOnPhone(
    info: ArEvent.ShareInfo,
    shareInfo: MutableState<ArEvent.ShareInfo?>,
    savingNow: HashSet<Long>, pendingCaption: HashMap<Long, String>,
    savedPost: SnapshotStateMap<String, BoardPost>, saveScope: CoroutineScope,
    app: AppState,
    boardPosts: SnapshotStateMap<String, BoardPost>, ctl: ArController,
    message: MutableState<String?>,
    approxWarned: MutableState<Boolean>, caption: String,
) {
    // Closes the share prompt before the keep-on-phone save starts.
    shareInfo.value = null
    keepOnPhone(savingNow, pendingCaption, savedPost, saveScope, app, boardPosts, ctl, message, approxWarned, info, caption)
}

/** From the share prompt: publish it with the chosen name, caption and visibility. */
private fun publishPhoto(
    info: ArEvent.ShareInfo,
    shareInfo: MutableState<ArEvent.ShareInfo?>,
    app: AppState, saveScope: CoroutineScope,
    message: MutableState<String?>, savingNow: HashSet<Long>,
    pendingCaption: HashMap<Long, String>,
    savedPost: SnapshotStateMap<String, BoardPost>,
    boardPosts: SnapshotStateMap<String, BoardPost>,
    ctl: ArController,
    approxWarned: MutableState<Boolean>, name: String, caption: String,
    visibility: MarkVisibility,
) {
    // Closes the share prompt before publishing starts.
    shareInfo.value = null
    publishShared(
        app, saveScope, message, savingNow, pendingCaption, savedPost, boardPosts,
        ctl, approxWarned,
        info, name, caption, visibility,
    )
}

/** Save the edited caption: update the post if there is one,
 *  otherwise remember it so it is applied on upload. */
private fun saveCaption(
    pid: String?, objId: Long, pendingCaption: HashMap<Long, String>,
    ctl: ArController,
    captionFor: MutableState<String?>, saveScope: CoroutineScope, app: AppState,
    boardPosts: SnapshotStateMap<String, BoardPost>, message: MutableState<String?>,
    text: String,
) {
    captionFor.value = null
    // A non-null pid means a post exists, so the caption goes to the post directly.
    if (pid != null) {
        setCaption(saveScope, app, boardPosts, ctl, message, objId, pid, text)
    } else {
        // The object has no post yet: remember the caption and let the
        // autosave deliver it with the upload.
        pendingCaption[objId] = text
        ctl.send(ArCommand.Share(objId, SharePurpose.AUTOSAVE))
    }
}

/** Show a post's place on the map. */
private fun showOnMap(
    app: AppState, p: BoardPost, onMap: () -> Unit,
    nightPost: MutableState<BoardPost?>,
) {
    // The night-post sheet is closed before switching to the map.
    nightPost.value = null
    app.placeOnMap.value = p
    onMap()
}

/** Navigate to a post's place. */
private fun navigateToPost(
    app: AppState, p: BoardPost,
    nightPost: MutableState<BoardPost?>,
    message: MutableState<String?>,
) {
    // The night-post sheet is closed before navigation starts.
    nightPost.value = null
    app.navTarget.value = NavTarget(
        p.lat,
        p.lon,
        postKind(p),
        postIcon(p),
        p.id,
    )
    message.value = "Ведемо до «${postTitle(p)}» — ідіть за стрілками"
}

/** Keep the post's comment count in step with the comments sheet. */
private fun setPostCount(boardPosts: SnapshotStateMap<String, BoardPost>, p: BoardPost, n: Int) {
    // Changes only a post that is still in the map; if it is gone, no entry is added. copy keeps
    // every other field.
    boardPosts[p.id]?.let { boardPosts[p.id] = it.copy(commentCount = n) }
}

/** Submit a moderation report for the open post from the comments sheet. */
private fun reportPost(
    scope: CoroutineScope, reportFor: MutableState<BoardPost?>,
    app: AppState, p: BoardPost,
    message: MutableState<String?>, reason: String,
) {
    reportFor.value = null
    scope.launch { sendPostReport(app, p, reason, message) }
}

/** Save a mood reaction for the POI; if sharing is requested, share it too. */
private fun saveMood(
    poiId: String?, bonusQueue: SnapshotStateList<MoodEntry>,
    app: AppState, poi: Poi?, scope: CoroutineScope,
    showMood: MutableState<Boolean>,
    message: MutableState<String?>, emoji: String, text: String,
    share: MarkVisibility?,
) {
    showMood.value = false
    // Stored only when there is a poiId; the thank-you message below is shown either way.
    if (poiId != null) bonusQueue.add(app.repo.addMood(poiId, emoji, text))
    message.value = "Дякуємо! Ваш настрій збережено"
    // Sharing needs a Poi and a visibility; it can still run when poiId is null and nothing was
    // stored above.
    if (share != null && poi != null) {
        scope.launch {
            shareMood(
                app,
                poi,
                text,
                emoji,
                share,
                bonusQueue,
                message,
            )
        }
    }
}

/** Navigate to a place picked from the nearby list. */
private fun openNearby(
    app: AppState, showNearby: MutableState<Boolean>,
    message: MutableState<String?>, target: NavTarget,
) {
    // The nearby list is closed before navigation starts.
    showNearby.value = false
    app.navTarget.value = target
    message.value = "Ведемо до «${target.title}» — ідіть за стрілками"
}
