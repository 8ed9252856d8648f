package ua.norsaro.arspace.ui.ar

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import ua.norsaro.arspace.ArIntent
import ua.norsaro.arspace.ar.ArEvent
import ua.norsaro.arspace.ar.ArUiState
import ua.norsaro.arspace.ar.Brush
import ua.norsaro.arspace.ar.DrawTool
import ua.norsaro.arspace.ar.NavTarget
import ua.norsaro.arspace.ar.WindowSpec
import ua.norsaro.arspace.data.BoardPost
import ua.norsaro.arspace.data.LatLon
import ua.norsaro.arspace.data.ManualHere
import ua.norsaro.arspace.data.Poi
import ua.norsaro.arspace.data.Profile
import ua.norsaro.arspace.data.ScanMeta
import ua.norsaro.arspace.scan.ScanCloud

// Read and write helpers for the state holders used by the AR screen.

private fun getSt(stDelegate: State<ArUiState>): ArUiState = stDelegate.value

/**
 * Holders typed as State are read-only here, so these values get only a getter; they can only be
 * changed by whoever owns the holder.
 */
private fun getPitch(pitchDelegate: State<Float?>): Float? = pitchDelegate.value

/**
 * Each MutableState flag has a getter and setter pair that reads and writes value directly.
 * Setting a flag to the value it already has still goes through the holder.
 */
private fun getTorchOn(torchOnDelegate: MutableState<Boolean>): Boolean = torchOnDelegate.value

private fun setTorchOn(torchOnDelegate: MutableState<Boolean>, value: Boolean) {
	torchOnDelegate.value = value
}

private fun getShowGlasses(showGlassesDelegate: MutableState<Boolean>): Boolean = showGlassesDelegate.value

private fun setShowGlasses(showGlassesDelegate: MutableState<Boolean>, value: Boolean) {
	showGlassesDelegate.value = value
}

private fun getGlassesChipFor(glassesChipForDelegate: MutableState<String?>): String? = glassesChipForDelegate.value

private fun setGlassesChipFor(glassesChipForDelegate: MutableState<String?>, value: String?) {
	glassesChipForDelegate.value = value
}

private fun getNightPins(nightPinsDelegate: MutableState<Boolean>): Boolean = nightPinsDelegate.value

private fun setNightPins(nightPinsDelegate: MutableState<Boolean>, value: Boolean) {
	nightPinsDelegate.value = value
}

private fun getNightPost(nightPostDelegate: MutableState<BoardPost?>): BoardPost? = nightPostDelegate.value

private fun setNightPost(nightPostDelegate: MutableState<BoardPost?>, value: BoardPost?) {
	nightPostDelegate.value = value
}

/**
 * Position and compass are internal rather than private so code elsewhere in the module can read
 * them. Both can be null, and callers must handle that case.
 */
internal fun getPosition(positionDelegate: State<LatLon?>): LatLon? = positionDelegate.value

internal fun getCompass(compassDelegate: State<Float?>): Float? = compassDelegate.value

private fun getDiscovered(discoveredDelegate: State<Set<String>>): Set<String> = discoveredDelegate.value

private fun getScans(scansDelegate: State<List<ScanMeta>>): List<ScanMeta> = scansDelegate.value

private fun getPending(pendingDelegate: State<ArIntent?>): ArIntent? = pendingDelegate.value

private fun getNearby(nearbyDelegate: State<List<Poi>>): List<Poi> = nearbyDelegate.value

private fun getHasAccount(hasAccountDelegate: State<Boolean>): Boolean = hasAccountDelegate.value

private fun getProfile(profileDelegate: State<Profile?>): Profile? = profileDelegate.value

private fun getSelectedPoi(selectedPoiDelegate: MutableState<String?>): String? = selectedPoiDelegate.value

/**
 * The internal setters, such as this one and the ones for recognizing, the last landmark, the
 * pending cloud, the message, compare and share info, are the only writers callable outside this
 * file. Every other setter is file-private.
 */
internal fun setSelectedPoi(selectedPoiDelegate: MutableState<String?>, value: String?) {
	selectedPoiDelegate.value = value
}

private fun getRecognizing(recognizingDelegate: MutableState<Boolean>): Boolean = recognizingDelegate.value

internal fun setRecognizing(recognizingDelegate: MutableState<Boolean>, value: Boolean) {
	recognizingDelegate.value = value
}

private fun getLastLandmark(lastLandmarkDelegate: MutableState<String?>): String? = lastLandmarkDelegate.value

internal fun setLastLandmark(lastLandmarkDelegate: MutableState<String?>, value: String?) {
	lastLandmarkDelegate.value = value
}

private fun getShowTools(showToolsDelegate: MutableState<Boolean>): Boolean = showToolsDelegate.value

private fun setShowTools(showToolsDelegate: MutableState<Boolean>, value: Boolean) {
	showToolsDelegate.value = value
}

private fun getShowMood(showMoodDelegate: MutableState<Boolean>): Boolean = showMoodDelegate.value

private fun setShowMood(showMoodDelegate: MutableState<Boolean>, value: Boolean) {
	showMoodDelegate.value = value
}

private fun getPendingCloud(pendingCloudDelegate: MutableState<ScanCloud?>): ScanCloud? = pendingCloudDelegate.value

/**
 * Storing null here clears the pending cloud, and getPendingCloud then returns null.
 */
internal fun setPendingCloud(pendingCloudDelegate: MutableState<ScanCloud?>, value: ScanCloud?) {
	pendingCloudDelegate.value = value
}

private fun getMessage(messageDelegate: MutableState<String?>): String? = messageDelegate.value

internal fun setMessage(messageDelegate: MutableState<String?>, value: String?) {
	messageDelegate.value = value
}

private fun getCompare(compareDelegate: MutableState<Boolean>): Boolean = compareDelegate.value

internal fun setCompare(compareDelegate: MutableState<Boolean>, value: Boolean) {
	compareDelegate.value = value
}

/**
 * Reads floatValue rather than value so the year is read as a primitive float with no boxing. Like
 * every getter here, a read made during composition subscribes that scope to later changes.
 */
private fun getYear(yearDelegate: MutableFloatState): Float = yearDelegate.floatValue

/**
 * Writing floatValue notifies every scope that read the year, so the slider value and anything
 * derived from it are redrawn together.
 */
private fun setYear(yearDelegate: MutableFloatState, value: Float) {
	yearDelegate.floatValue = value
}

private fun getCardRect(cardRectDelegate: MutableState<Rect?>): Rect? = cardRectDelegate.value

private fun setCardRect(cardRectDelegate: MutableState<Rect?>, value: Rect?) {
	cardRectDelegate.value = value
}

private fun getDrawTool(drawToolDelegate: MutableState<DrawTool>): DrawTool = drawToolDelegate.value

private fun setDrawTool(drawToolDelegate: MutableState<DrawTool>, value: DrawTool) {
	drawToolDelegate.value = value
}

/**
 * The colour is held in a MutableIntState and read through intValue, so it stays a primitive int.
 */
private fun getDrawColor(drawColorDelegate: MutableIntState): Int = drawColorDelegate.intValue

private fun setDrawColor(drawColorDelegate: MutableIntState, value: Int) {
	drawColorDelegate.intValue = value
}

/**
 * Width and distance use the same primitive float holder as the year, so the getter and setter
 * must use floatValue to match.
 */
private fun getDrawWidth(drawWidthDelegate: MutableFloatState): Float = drawWidthDelegate.floatValue

private fun setDrawWidth(drawWidthDelegate: MutableFloatState, value: Float) {
	drawWidthDelegate.floatValue = value
}

private fun getDrawDist(drawDistDelegate: MutableFloatState): Float = drawDistDelegate.floatValue

private fun setDrawDist(drawDistDelegate: MutableFloatState, value: Float) {
	drawDistDelegate.floatValue = value
}

private fun getDrawBrush(drawBrushDelegate: MutableState<Brush>): Brush = drawBrushDelegate.value

private fun setDrawBrush(drawBrushDelegate: MutableState<Brush>, value: Brush) {
	drawBrushDelegate.value = value
}

/**
 * The Long and the WindowSpec travel as one Pair, so readers never see a new id with an old spec
 * or the reverse.
 */
private fun getWindowDialog(windowDialogDelegate: MutableState<Pair<Long, WindowSpec>?>): Pair<Long, WindowSpec>? =
	windowDialogDelegate.value

/**
 * One assignment replaces both halves at once. Passing null stores null, leaving no id and no
 * spec.
 */
private fun setWindowDialog(windowDialogDelegate: MutableState<Pair<Long, WindowSpec>?>, value: Pair<Long, WindowSpec>?) {
	windowDialogDelegate.value = value
}

private fun getVideoId(videoIdDelegate: MutableState<Long?>): Long? = videoIdDelegate.value

private fun setVideoId(videoIdDelegate: MutableState<Long?>, value: Long?) {
	videoIdDelegate.value = value
}

private fun getAudioId(audioIdDelegate: State<Long?>): Long? = audioIdDelegate.value

private fun getAudioError(audioErrorDelegate: State<String?>): String? = audioErrorDelegate.value

private fun getApproxWarned(approxWarnedDelegate: MutableState<Boolean>): Boolean = approxWarnedDelegate.value

private fun setApproxWarned(approxWarnedDelegate: MutableState<Boolean>, value: Boolean) {
	approxWarnedDelegate.value = value
}

private fun getCaptionFor(captionForDelegate: MutableState<Long?>): Long? = captionForDelegate.value

private fun setCaptionFor(captionForDelegate: MutableState<Long?>, value: Long?) {
	captionForDelegate.value = value
}

private fun getShowSurprise(showSurpriseDelegate: MutableState<Boolean>): Boolean = showSurpriseDelegate.value

private fun setShowSurprise(showSurpriseDelegate: MutableState<Boolean>, value: Boolean) {
	showSurpriseDelegate.value = value
}

private fun getShowHub(showHubDelegate: MutableState<Boolean>): Boolean = showHubDelegate.value

private fun setShowHub(showHubDelegate: MutableState<Boolean>, value: Boolean) {
	showHubDelegate.value = value
}

private fun getRestoreReady(restoreReadyDelegate: MutableState<Boolean>): Boolean = restoreReadyDelegate.value

private fun setRestoreReady(restoreReadyDelegate: MutableState<Boolean>, value: Boolean) {
	restoreReadyDelegate.value = value
}

private fun getRestoreDismissed(restoreDismissedDelegate: MutableState<Boolean>): Boolean = restoreDismissedDelegate.value

private fun setRestoreDismissed(restoreDismissedDelegate: MutableState<Boolean>, value: Boolean) {
	restoreDismissedDelegate.value = value
}

private fun getManualHere(manualHereDelegate: State<ManualHere?>): ManualHere? = manualHereDelegate.value

private fun getHereDismissed(hereDismissedDelegate: MutableState<Boolean>): Boolean = hereDismissedDelegate.value

private fun setHereDismissed(hereDismissedDelegate: MutableState<Boolean>, value: Boolean) {
	hereDismissedDelegate.value = value
}

private fun getPreciseOk(preciseOkDelegate: MutableState<Boolean>): Boolean = preciseOkDelegate.value

private fun setPreciseOk(preciseOkDelegate: MutableState<Boolean>, value: Boolean) {
	preciseOkDelegate.value = value
}

private fun getShowTextStamp(showTextStampDelegate: MutableState<Boolean>): Boolean = showTextStampDelegate.value

private fun setShowTextStamp(showTextStampDelegate: MutableState<Boolean>, value: Boolean) {
	showTextStampDelegate.value = value
}

private fun getShowStickers(showStickersDelegate: MutableState<Boolean>): Boolean = showStickersDelegate.value

private fun setShowStickers(showStickersDelegate: MutableState<Boolean>, value: Boolean) {
	showStickersDelegate.value = value
}

private fun getShareInfo(shareInfoDelegate: MutableState<ArEvent.ShareInfo?>): ArEvent.ShareInfo? = shareInfoDelegate.value

/**
 * ShareInfo is nested in ArEvent, so this holder keeps the event's payload itself, with no copy
 * into another type.
 */
internal fun setShareInfo(shareInfoDelegate: MutableState<ArEvent.ShareInfo?>, value: ArEvent.ShareInfo?) {
	shareInfoDelegate.value = value
}

private fun getAnimNote(animNoteDelegate: MutableState<String?>): String? = animNoteDelegate.value

private fun setAnimNote(animNoteDelegate: MutableState<String?>, value: String?) {
	animNoteDelegate.value = value
}

private fun getCommentsFor(commentsForDelegate: MutableState<BoardPost?>): BoardPost? = commentsForDelegate.value

private fun setCommentsFor(commentsForDelegate: MutableState<BoardPost?>, value: BoardPost?) {
	commentsForDelegate.value = value
}

private fun getReportFor(reportForDelegate: MutableState<BoardPost?>): BoardPost? = reportForDelegate.value

private fun setReportFor(reportForDelegate: MutableState<BoardPost?>, value: BoardPost?) {
	reportForDelegate.value = value
}

private fun getNearbyBoard(nearbyBoardDelegate: MutableState<List<BoardPost>>): List<BoardPost> = nearbyBoardDelegate.value

/**
 * The holder only notices assignments. A caller must pass a new list; changing a mutable list in
 * place after storing it would not reach readers.
 */
private fun setNearbyBoard(nearbyBoardDelegate: MutableState<List<BoardPost>>, value: List<BoardPost>) {
	nearbyBoardDelegate.value = value
}

private fun getCreateOpen(createOpenDelegate: MutableState<Boolean>): Boolean = createOpenDelegate.value

private fun setCreateOpen(createOpenDelegate: MutableState<Boolean>, value: Boolean) {
	createOpenDelegate.value = value
}

private fun getShowNearby(showNearbyDelegate: MutableState<Boolean>): Boolean = showNearbyDelegate.value

private fun setShowNearby(showNearbyDelegate: MutableState<Boolean>, value: Boolean) {
	showNearbyDelegate.value = value
}

private fun getClean(cleanDelegate: MutableState<Boolean>): Boolean = cleanDelegate.value

private fun setClean(cleanDelegate: MutableState<Boolean>, value: Boolean) {
	cleanDelegate.value = value
}

/**
 * tipsDone is read-only here, while tipsStep can be written through setTipsStep.
 */
private fun getTipsDone(tipsDoneDelegate: State<Boolean>): Boolean = tipsDoneDelegate.value

/**
 * The tips step is a plain int counter in a MutableIntState, read and written through intValue to
 * avoid boxing.
 */
private fun getTipsStep(tipsStepDelegate: MutableIntState): Int = tipsStepDelegate.intValue

private fun setTipsStep(tipsStepDelegate: MutableIntState, value: Int) {
	tipsStepDelegate.intValue = value
}

/**
 * The navigation target is read-only here and may be null.
 */
private fun getNavTarget(navTargetDelegate: State<NavTarget?>): NavTarget? = navTargetDelegate.value
