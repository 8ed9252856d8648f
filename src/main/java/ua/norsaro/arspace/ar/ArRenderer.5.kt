package ua.norsaro.arspace.ar

import android.opengl.GLSurfaceView
import com.google.ar.core.Camera
import com.google.ar.core.Frame
import com.google.ar.core.Session
import kotlin.math.abs
import ua.norsaro.arspace.ar.gl.VrTheme
import ua.norsaro.arspace.data.LatLon
import ua.norsaro.arspace.scan.ScanAccumulator
import ua.norsaro.arspace.scan.ScanCloud
import ua.norsaro.arspace.scan.ScanIssue
import ua.norsaro.arspace.scan.ScanVolume

class ArRenderer(private val ctl: ArController) : GLSurfaceView.Renderer {
    private var boundSet = false
    private var lastFix: GeoFix? = null
    private var lastIssue: ScanIssue? = null
    private var lostNotified = false
    private var objVersion = 0
    private var offN = 0
    private var lastGeoEval = -10f
    private var pendingPortal: VrTheme? = null
    private var pendingScatter: ArCommand.Scatter? = null
    private var placing: PlaceItem? = null
    private var selectedId: Long? = null

    private lateinit var mode: ArMode
    private var volume: ScanVolume? = null
    private var volR = 0.35f
    private var volH = 0.8f
    private var scanHandheld = false
    private var scanLocked = false
    private var scanPaused = false
    private var scanSizeTick = 0
    private lateinit var scanQuality: ScanQuality
    private var ringKey = ""

    private val fusion = GeoFusion()
    private val acc = ScanAccumulator()
    private val objects = ArrayList<PlacedObj>()
    /** Posts floating on GPS, by id → post. */
    private val geoPosts = LinkedHashMap<String, PostSpec>()
    /** AR portals, kept apart from [objects]. */
    private val portals = ArrayList<Portal>()
    /** Post ids the user dismissed in AR. */
    private val dismissedPosts = HashSet<String>()
    /** Brush settings for DRAW mode. */
    private lateinit var drawTool: DrawTool
    private var drawColor = 0; private var drawWidth = 0f; private lateinit var drawBrush: Brush
    private var airDist = 0f
    private val drafts = ArrayList<Draft>()
    private var cur: Draft? = null                  // the stroke being drawn right now
    private var holdX = 0f; private var holdY = 0f  // last stroke touch point
    private var poseN = 0

    /**
     * Applies every queued UI command. Zoom, rotation and pan gestures are accumulated and applied
     * once at the end; the mode state is pushed once if any command changed it.
     */
    private fun drainCommands(session: Session, frame: Frame, camera: Camera, tracking: Boolean, time: Float) {
        var zoomAcc = 1f
        var rotAcc = 0f
        var panTo: FloatArray? = null
        var modeChanged = false
        while (true) {
            // The queue is drained to empty in one frame, and poll returning null ends the loop.
            val c = ctl.commands.poll() ?: break
            when (c) {
                is ArCommand.Tap -> if (tracking) onTap(session, frame, camera, c.x, c.y, time)
                is ArCommand.Transform -> if (tracking) {
                    // Zoom factors multiply, so two pinches of 1.1 and 1.2 in one frame give 1.32,
                    // while rotations add up.
                    zoomAcc = c.zoom * zoomAcc
                    rotAcc += c.rotationDeg
                    // A pan counts only when |panX| + |panY| exceeds 0.5. The last such gesture in
                    // the queue wins, and it keeps the gesture centre (cx, cy), not the pan delta.
                    if (abs(c.panX) + abs(c.panY) > 0.5f) panTo = floatArrayOf(c.cx, c.cy)
                }
                ArCommand.BeginScanSetup -> {
                    mode = ArMode.SCAN_SETUP
                    volume = null
                    acc.clear()
                    selectedId = null
                    placing = null
                    scanLocked = false
                    // Leaving handheld mode restores the floor defaults of 0.35 by 0.8, and
                    // scanSizeTick tells the UI that the size changed.
                    if (scanHandheld) {
                        scanHandheld = false
                        volR = 0.35f
                        volH = 0.8f
                        scanSizeTick++
                    }
                    modeChanged = true
                }
                is ArCommand.SetScanHandheld -> if (mode == ArMode.SCAN_SETUP) {
                    if (c.on) {
                        scanHandheld = true
                        // A handheld volume starts smaller, at 0.2 by 0.4, and is placed at once
                        // if tracking.
                        volR = 0.2f
                        volH = 0.4f
                        if (tracking) handheldVolume(frame, camera)
                    } else {
                        scanHandheld = false
                        volR = 0.35f
                        volH = 0.8f
                        // Turning handheld off drops the volume, so the floor volume has to be
                        // targeted again.
                        volume = null
                        scanLocked = false
                    }
                    scanSizeTick++
                    ringKey = ""
                    modeChanged = true
                }
                is ArCommand.SetVolumeSize -> {
                    // The size is stored in any mode, so it also shapes the next volume created in
                    // setup.
                    volR = c.radius
                    volH = c.height
                    if (mode == ArMode.SCAN_SETUP) {
                        // A handheld volume keeps its top edge; a floor volume keeps its base.
                        volume = volume?.let {
                            // The new centre height is worked out from the old one. With y = 1.0,
                            // h = 0.4 and new volH = 0.6, y becomes 0.9 and the top stays at 1.2.
                            if (scanHandheld) it.copy(y = it.y + it.h / 2f - volH / 2f, r = volR, h = volH)
                            else it.copy(r = volR, h = volH)
                        }
                    }
                    ringKey = ""
                    modeChanged = true
                }
                ArCommand.StartScanning -> {
                    // When no volume was set up, one is placed now. Handheld mode uses the camera,
                    // and floor mode uses auto-targeting.
                    if (volume == null && tracking) {
                        if (scanHandheld) handheldVolume(frame, camera) else autoTarget(session, frame, camera, true)
                    }
                    val v = volume
                    if (v != null) {
                        acc.reset(v, scanQuality.divisor, scanQuality.samples)
                        mode = ArMode.SCANNING
                        scanPaused = false
                        ringKey = ""
                        // The volume stays locked for as long as scanning runs. BeginScanSetup,
                        // switching handheld off and ExitScan unlock it.
                        scanLocked = true
                        lastIssue = null
                        modeChanged = true
                    } else {
                        ctl.emit(ArEvent.Message("AR ще не бачить простору — повільно поводіть телефоном і спробуйте ще раз"))
                    }
                }
                is ArCommand.SetScanPaused -> {
                    scanPaused = c.paused
                    modeChanged = true
                }
                ArCommand.FinishScanning -> {
                    val cloud: ScanCloud = acc.build()
                    // With fewer than 40 points the mode stays SCANNING, and only a message is
                    // shown.
                    if (cloud.size < 40) {
                        ctl.emit(ArEvent.Message("Замало точок — наведіть камеру на предмет у зоні й повільно обійдіть його"))
                    } else {
                        mode = ArMode.SCAN_REVIEW
                        scanPaused = true
                        ctl.emit(ArEvent.ScanReady(cloud))
                    }
                    modeChanged = true
                }
                // Resuming needs the kept volume, and it works only from the review screen.
                ArCommand.ResumeScanning -> if (mode == ArMode.SCAN_REVIEW && volume != null) {
                    mode = ArMode.SCANNING
                    scanPaused = false
                    modeChanged = true
                }
                ArCommand.ExitScan -> {
                    mode = ArMode.EXPLORE
                    volume = null
                    acc.clear()
                    scanLocked = false
                    modeChanged = true
                }
                ArCommand.PhotoTo3D -> captureSnapshot(frame, true)
                is ArCommand.Place -> {
                    placing = c.item
                    mode = ArMode.PLACING
                    volume = null
                    acc.clear()
                    selectedId = null
                    modeChanged = true
                }
                ArCommand.CancelPlacing -> {
                    placing = null
                    mode = ArMode.EXPLORE
                    modeChanged = true
                }
                ArCommand.Recognize -> captureSnapshot(frame, false)
                is ArCommand.AddTags -> {
                    if (tracking) addTags(session, frame, c.tags, time)
                    else ctl.emit(ArEvent.Message("AR ще не готовий — повільно поводіть телефоном"))
                }
                is ArCommand.Select -> {
                    selectedId = c.id
                    objVersion++
                }
                is ArCommand.SetHolo -> objects.firstOrNull { it.id == c.id }?.let {
                    it.holoAuto = false
                    it.holoTarget = if (c.holo) 1f else 0f
                    objVersion++
                }
                is ArCommand.SetAnim -> objects.firstOrNull { it.id == c.id }?.let {
                    it.anim = c.anim
                    objVersion++
                }
                is ArCommand.Scatter -> {
                    if (tracking) {
                        scatter(session, camera, c, time)
                    } else {
                        // Only the latest scatter is kept while not tracking, and an earlier
                        // pending one is replaced.
                        pendingScatter = c
                        ctl.emit(ArEvent.Message("🎲 Готуємо сюрприз — повільно поводіть телефоном довкола"))
                    }
                }
                is ArCommand.Replay -> objects.firstOrNull { it.id == c.id }?.let {
                    it.spawnT = time
                    // This reads holoAuto before the next lines force it to true, so a target set
                    // manually through SetHolo is left as it was.
                    if (it.kind == ObjKind.SCAN && it.holoAuto) it.holoTarget = 1f
                    if (it.kind == ObjKind.SCAN) {
                        it.holo = 1f
                        it.holoAuto = true
                    }
                }
                is ArCommand.Remove -> {
                    // The post id is recorded before removeObj, because the object can no longer
                    // be looked up afterwards.
                    objects.firstOrNull { it.id == c.id }?.postId?.let { dismissedPosts.add(it) }
                    removeObj(c.id)
                }
                is ArCommand.SetTimeline -> objects.firstOrNull { it.id == c.id }?.let {
                    it.timelineProgress = c.progress
                    it.timelineOpacity = c.opacity
                }
                is ArCommand.ClearTimeline -> objects.firstOrNull { it.id == c.id }?.let {
                    it.timelineProgress = -1f
                    it.timelineOpacity = 1f
                }
                is ArCommand.PlacePortal -> {
                    val theme = c.theme
                    // As with scatter, only the latest portal theme waits for tracking.
                    if (tracking) placePortal(session, camera, theme) else pendingPortal = theme
                }
                ArCommand.ClearPortals -> {
                    // A failed detach is ignored, so the list is still cleared.
                    for (portal in portals) runCatching { portal.anchor.detach() }
                    portals.clear()
                }
                ArCommand.ClearScene -> {
                    // This copy is taken because objects is cleared before the GPU resources are
                    // freed.
                    val gone = objects.toList()
                    for (obj in objects) {
                        obj.postId?.let { dismissedPosts.add(it) }
                        runCatching { obj.anchor.detach() }
                    }
                    objects.clear()
                    selectedId = null
                    objVersion++
                    for (obj in gone) freeGpu(obj)
                }
                ArCommand.BeginDraw -> {
                    mode = ArMode.DRAW
                    drafts.clear()
                    cur = null
                    placing = null
                    volume = null
                    acc.clear()
                    selectedId = null
                    modeChanged = true
                }
                is ArCommand.SetBrush -> {
                    drawTool = c.tool
                    drawColor = c.color
                    drawWidth = c.width
                    airDist = c.airDistance
                    drawBrush = c.brush
                }
                is ArCommand.StrokeStart -> if (tracking && mode == ArMode.DRAW) {
                    val d = Draft(drawColor, drawWidth, drawBrush)
                    drafts.add(d)
                    cur = d
                    // The touch point is stored even when drawTarget finds no point, so the hold
                    // position follows the finger.
                    holdX = c.x
                    holdY = c.y
                    drawTarget(frame, c.x, c.y)?.let { addSmoothedPoint(d, it[0], it[1], it[2]) }
                    modeChanged = true
                }
                is ArCommand.StrokeMove -> if (tracking && mode == ArMode.DRAW) {
                    holdX = c.x
                    holdY = c.y
                    cur?.let { d ->
                        drawTarget(frame, c.x, c.y)?.let { addSmoothedPoint(d, it[0], it[1], it[2]) }
                    }
                }
                ArCommand.StrokeEnd -> {
                    // The smoothed tail is flushed first, so the emptiness check below sees the
                    // final point count.
                    cur?.let { finishSmoothed(it) }
                    // A stroke that never got a point is dropped.
                    cur?.let { if (!it.has) drafts.remove(it) }
                    cur = null
                    modeChanged = true
                }
                is ArCommand.Stamp -> if (tracking && mode == ArMode.DRAW) {
                    stamp(frame, camera, c.shape, c.size, c.onSurface)
                    modeChanged = true
                }
                ArCommand.UndoStroke -> {
                    // Undo drops the newest draft, which may be the stroke still in progress, so
                    // cur is cleared too.
                    if (drafts.isNotEmpty()) drafts.removeAt(drafts.lastIndex)
                    cur = null
                    modeChanged = true
                }
                ArCommand.ClearDraft -> {
                    drafts.clear()
                    cur = null
                    modeChanged = true
                }
                ArCommand.FinishDraw -> {
                    if (tracking) finishDraw(session, time)
                    else ctl.emit(ArEvent.Message("AR ще не готовий — повільно поводіть телефоном"))
                    modeChanged = true
                }
                ArCommand.CancelDraw -> {
                    drafts.clear()
                    cur = null
                    mode = ArMode.EXPLORE
                    modeChanged = true
                }
                is ArCommand.Share -> objects.firstOrNull { it.id == c.id }?.let { emitShare(it, c.purpose) }
                is ArCommand.PlaceWindow -> {
                    if (tracking) placeWindow(session, camera, c.spec, c.distance, time)
                    else ctl.emit(ArEvent.Message("AR ще не готовий — повільно поводіть телефоном"))
                }
                is ArCommand.UpdateWindow -> objects.firstOrNull { it.id == c.id }?.let {
                    it.window = c.spec
                    it.title = PlaceTitles.window(c.spec)
                    objVersion++
                }
                is ArCommand.SetPostId -> objects.firstOrNull { it.id == c.id }?.let {
                    it.postId = c.postId
                    it.title = c.title
                    val geo = c.geo
                    val geoAccuracyM = c.geoAccuracyM
                    // Only a more accurate fix replaces the saved position.
                    if (geo != null && geoAccuracyM != null && geoAccuracyM < it.savedAcc) {
                        it.geo = geo
                        it.savedAcc = geoAccuracyM
                    }
                    // Linking an object to a post undoes an earlier dismissal of that post.
                    dismissedPosts.remove(c.postId)
                    objVersion++
                }
                is ArCommand.ShowPosts -> setPosts(c)
                ArCommand.SessionResumed -> {
                    fusion.reset()
                    offN = 0
                    lostNotified = false
                    poseN = 0
                    // This restores the construction value, as ResetGeo and PinGeo also do.
                    lastGeoEval = -10f
                    // A lostSince of -1 marks every object as not lost, so loss timing starts
                    // afresh after resume.
                    for (obj in objects) obj.lostSince = -1f
                    boundSet = false
                }
                is ArCommand.PlaceHere -> {
                    if (tracking) placeHere(session, camera, c.postId, time, c.slot)
                    else ctl.emit(ArEvent.Message("AR ще не готовий — повільно поводіть телефоном"))
                }
                is ArCommand.PinGeo -> {
                    for (obj in objects.filter { it.postId == c.postId }) {
                        obj.geo = LatLon(c.lat, c.lon)
                        // A pinned spot gets an accuracy of 3.0 m. Because SetPostId only accepts
                        // a strictly smaller accuracy, a later fix must beat 3.0 m to move it.
                        obj.savedAcc = 3.0
                        obj.manualGeo = true
                        obj.autoRefine = false
                    }
                    // Only posts already shown on GPS are moved. An unknown id adds no entry.
                    geoPosts[c.postId]?.let { geoPosts[c.postId] = it.copyAt(c.lat, c.lon) }
                    lastGeoEval = -10f
                }
                ArCommand.ResetGeo -> {
                    fusion.reset()
                    lastFix = null
                    // Queued fixes are dropped as well, so readings taken before the reset do not
                    // feed the fresh fusion.
                    ctl.fixes.clear()
                    lastGeoEval = -10f
                }
                is ArCommand.SetScanQuality -> {
                    scanQuality = c.quality
                    modeChanged = true
                }
            }
        }
        // The mode state is pushed once per frame, however many commands changed it.
        if (modeChanged) pushModeState()
        // The accumulated gesture is applied once, after every command, and only while tracking.
        // Gestures queued while not tracking were never accumulated.
        if (tracking && (zoomAcc != 1f || rotAcc != 0f || panTo != null)) {
            applyTransform(session, frame, zoomAcc, rotAcc, panTo)
        }
    }
}
