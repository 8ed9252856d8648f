/*
 * Routes each event from the AR scene to shared screen state or to background work. Recognition of
 * a snapshot runs in scope, while photo scans and the update, refine and save calls get saveScope.
 * Simple events only write Compose state: the message, the pending scan cloud or the surprise ids.
 * ShareInfo events are split by purpose, and UPDATE and EDIT share one path that differs only in
 * quiet. The collector keeps no state of its own; all of it is passed in and shared with the
 * screen.
 */
package ua.norsaro.arspace.ui.ar

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.hapticfeedback.HapticFeedback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ar.ArController
import ua.norsaro.arspace.ar.ArEvent
import ua.norsaro.arspace.ar.ObjKind
import ua.norsaro.arspace.ar.SharePurpose
import ua.norsaro.arspace.data.BoardPost
import ua.norsaro.arspace.data.BonusEvent
import ua.norsaro.arspace.data.LatLon
import ua.norsaro.arspace.scan.ScanCloud

/**
 * savingNow and pendingCaption are plain collections, not snapshot state, so changes to them never
 * cause recomposition.
 */
internal class ArEventCollector(
    private val scope: CoroutineScope,
    private val saveScope: CoroutineScope,
    private val app: AppState,
    private val surpriseIds: SnapshotStateList<Long>,
    private val haptics: HapticFeedback,
    private val ctl: ArController,
    private val bonusQueue: SnapshotStateList<BonusEvent>,
    private val recognizing: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val position: State<LatLon?>,
    private val compass: State<Float?>,
    private val selectedPoi: MutableState<String?>,
    private val lastLandmark: MutableState<String?>,
    private val pendingCloud: MutableState<ScanCloud?>,
    private val compare: MutableState<Boolean>,
    private val shareInfo: MutableState<ArEvent.ShareInfo?>,
    private val savedPost: SnapshotStateMap<Long, String>,
    private val savingNow: HashSet<Long>,
    private val pendingCaption: HashMap<Long, String>,
    private val boardPosts: SnapshotStateMap<String, BoardPost>,
    private val approxWarned: MutableState<Boolean>,
    private val animNote: MutableState<String?>,
) : FlowCollector<ArEvent> {
    /**
     * Snapshot and PhotoFrame work is launched, not awaited, so emit returns before recognition or
     * the photo scan ends.
     */
    override suspend fun emit(value: ArEvent) {
        when (value) {
                is ArEvent.Snapshot -> scope.launch { recognizeFrame(haptics, app, ctl, bonusQueue, value, recognizing, message, position, compass, selectedPoi, lastLandmark) }
                is ArEvent.ScanReady -> pendingCloud.value = value.cloud
                is ArEvent.PhotoFrame -> saveScope.launch { applyPhotoScan(ctl, message, value, app, bonusQueue) }
                is ArEvent.Placed -> {
                    // Only a historic placement counts toward the hologram bonus and turns compare
                    // mode off.
                    if (value.kind == ObjKind.HISTORIC) {
                        // A null result means no bonus was earned, so nothing is queued.
                        app.repo.onHologramPlaced()?.let { bonusQueue.add(it) }
                        compare.value = false
                    }
                    // This runs for every kind after the bonus step: DRAWING and WINDOW get fixed
                    // texts, while HISTORIC or any other kind gets its title in quotes.
                    message.value = when (value.kind) {
                        ObjKind.DRAWING -> "Малюнок висить у просторі — обійдіть його довкола"
                        ObjKind.WINDOW -> "Вікно висить у повітрі — його побачать тут, коли опублікуєте"
                        else -> "«${value.title}» у AR-просторі — обійдіть його довкола"
                    }
                }
                is ArEvent.Message -> {
                    message.value = value.text
                    // The scene answers a recognition it could not take a frame for with a message
                    // ("камера ще не готова — спробуйте ще раз"), so the button must work again.
                    recognizing.value = false
                }
                is ArEvent.Scattered -> surpriseIds.addAll(value.ids)
                is ArEvent.ShareInfo -> when (value.purpose) {
                    // PUBLISH only stores the info for the screen to act on, and nothing is saved
                    // here.
                    SharePurpose.PUBLISH -> shareInfo.value = value
                    SharePurpose.UPDATE -> updatePlace(saveScope, savedPost, savingNow, pendingCaption, app, message, boardPosts, ctl, approxWarned, animNote, value, quiet = false)
                    // REFINE gets fewer of the shared states: no saving set, captions, message or
                    // controller.
                    SharePurpose.REFINE -> refinePlace(saveScope, savedPost, app, boardPosts, value)
                    // Same call as UPDATE, but quiet: the renderer sends EDIT by itself after a move.
                    SharePurpose.EDIT -> updatePlace(saveScope, savedPost, savingNow, pendingCaption, app, message, boardPosts, ctl, approxWarned, animNote, value, quiet = true)
                    // Silent: the placement message stays; without a position nothing is saved yet.
                    SharePurpose.AUTOSAVE -> saveOnPhone(savingNow, pendingCaption, saveScope, savedPost, app, message, boardPosts, ctl, approxWarned, value, showConfirm = false, caption = null)
                }
            }
    }
}
