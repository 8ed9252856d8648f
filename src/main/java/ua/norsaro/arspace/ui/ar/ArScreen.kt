/*
 * Shows the AR screen. It chooses between a radar view, the live ARCore view and a waiting screen,
 * and in live AR it connects the camera surface, compass, location, nearby board posts and the
 * scene controller to a stack of Compose overlays. ArLive keeps all screen state in remembered
 * holders and passes them to small top-level functions. Those functions turn taps into ArCommand
 * messages for the controller, or into coroutines that save, publish, like, caption or delete
 * posts. Scene events come back through the controller's event flow to ArEventCollector, which is
 * given the same holders, so its results land in the state the UI reads. On the save path,
 * savedPost links scene object ids to post ids and boardPosts caches posts by id, while savingNow
 * and pendingCaption cover saves that are still running.
 */
package ua.norsaro.arspace.ui.ar

import android.Manifest
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.rounded.FlashlightOff
import androidx.compose.material.icons.rounded.FlashlightOn
import androidx.compose.material.icons.rounded.PinDrop
import androidx.compose.material.icons.rounded.QuestionMark
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Slider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalHapticFeedback
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import ua.norsaro.arspace.ar.GeoFix
import ua.norsaro.arspace.ar.ObjKind
import ua.norsaro.arspace.ar.PoiGeo
import android.content.Context
import android.net.Uri
import android.opengl.GLSurfaceView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.PermMedia
import androidx.compose.material.icons.outlined.PinDrop
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.outlined.Vrpano
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Brush
import androidx.compose.material.icons.rounded.Casino
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.Navigation
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.ar.core.Session
import com.google.ar.core.exceptions.CameraNotAvailableException
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import kotlin.Pair
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ArIntent
import ua.norsaro.arspace.ArStatus
import ua.norsaro.arspace.MainActivity
import ua.norsaro.arspace.ar.ALIVE_MODES
import ua.norsaro.arspace.ar.Anim
import ua.norsaro.arspace.ar.ArAudioPlayer
import ua.norsaro.arspace.ar.ArCommand
import ua.norsaro.arspace.ar.ArController
import ua.norsaro.arspace.ar.ArEvent
import ua.norsaro.arspace.ar.ArMode
import ua.norsaro.arspace.ar.ArUiState
import ua.norsaro.arspace.ar.Brush
import ua.norsaro.arspace.ar.DrawTool
import ua.norsaro.arspace.ar.GeoFusion
import ua.norsaro.arspace.ar.HistoricModel
import ua.norsaro.arspace.ar.HistoricModels
import ua.norsaro.arspace.ar.HoloModel
import ua.norsaro.arspace.ar.LibItem
import ua.norsaro.arspace.ar.NavTarget
import ua.norsaro.arspace.ar.ObjInfo
import ua.norsaro.arspace.ar.PlaceItem
import ua.norsaro.arspace.ar.ScreenMarker
import ua.norsaro.arspace.ar.SharePurpose
import ua.norsaro.arspace.ar.SurpriseOptions
import ua.norsaro.arspace.ar.WindowSpec
import ua.norsaro.arspace.data.BoardPost
import ua.norsaro.arspace.data.BonusEvent
import ua.norsaro.arspace.data.Geo
import ua.norsaro.arspace.data.LatLon
import ua.norsaro.arspace.data.ManualHere
import ua.norsaro.arspace.data.MarkVisibility
import ua.norsaro.arspace.data.Poi
import ua.norsaro.arspace.data.PoiCategory
import ua.norsaro.arspace.data.Profile
import ua.norsaro.arspace.data.ScanMeta
import ua.norsaro.arspace.scan.ScanCloud
import ua.norsaro.arspace.ui.components.BottomBar
import ua.norsaro.arspace.ui.components.PillButton
import ua.norsaro.arspace.ui.social.RulesNote
import ua.norsaro.arspace.ui.social.VisibilitySelector
import ua.norsaro.arspace.ui.theme.Palette
import ua.norsaro.arspace.ui.theme.glass

// Picks between the radar view, the live AR view and the unavailable view.
@Composable
fun ArScreen(
    activity: MainActivity,
    app: AppState,
    onBack: () -> Unit = {},
    onSettings: () -> Unit = {},
    onHome: () -> Unit = {},
    onMap: () -> Unit,
    onMyLocation: () -> Unit,
    onFriends: () -> Unit,
    onOpenPoi: (String) -> Unit,
) {
    // Keyed on Unit, so sensors start once per visit to this screen rather than on each
    // recomposition.
    DisposableEffect(Unit) {
        // Heading and location start together and stop together. This effect comes before the
        // preferRadar branch, so it stays alive while the user flips between radar and AR. It ends
        // only when ArScreen itself leaves the composition.
        app.heading.start()
        app.location.start()
        onDispose {
            app.heading.stop()
            app.location.stop()
        }
    }

    // Reading preferRadar here subscribes ArScreen to it, so each change recomposes into the other
    // branch. Collection pauses while the lifecycle is below STARTED, and the last value is kept.
    val preferRadar by app.repo.preferRadar.collectAsStateWithLifecycle()

    // The early return skips the AR effect below, so no session is requested in radar mode. If AR
    // was showing before, that effect leaves the composition, and its dispose step turns off the
    // torch and releases the session.
    if (preferRadar) {
        // arUnsupported tells radar whether AR can be offered. onTryAr clears the preference,
        // which sends the next composition down the AR path.
        RadarMode(
            app = app,
            arUnsupported = activity.arStatus == ArStatus.Unsupported,
            onMap = onMap,
            onFriends = onFriends,
            onOpenPoi = onOpenPoi,
            onHome = onHome,
            onTryAr = { app.repo.setPreferRadar(false) },
        )
        return
    }

    // Only ask for AR while this screen is showing.
    DisposableEffect(Unit) {
        // The want flag is raised before the session is requested. On dispose, the torch goes off
        // and the flag is lowered before releaseArSession runs.
        activity.setWantAr(true)
        activity.ensureArSession()
        onDispose {
            activity.setArTorch(false)
            activity.setWantAr(false)
            activity.setArTorch(false)
            activity.releaseArSession()
        }
    }

    // The dark background fills the screen under every status branch below.
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0B1020)),
        contentAlignment = Alignment.TopStart,
    ) {
        // s is the status read for this composition. Ready carries the session that ArLive binds
        // to. The torch lambda passes back the Boolean from setArTorch, which onTorchToggle treats
        // as success or failure.
        when (val s = activity.arStatus) {
            is ArStatus.Ready ->
                ArLive(app, s.session, onBack, onSettings, onHome, onMap, onMyLocation, onFriends, onOpenPoi) { on ->
                    activity.setArTorch(on)
                }
            // An unsupported device gets radar inline with onTryAr set to null, so radar offers no
            // way back to AR, and preferRadar is left false.
            ArStatus.Unsupported ->
                RadarMode(app, arUnsupported = true, onMap = onMap, onFriends = onFriends, onOpenPoi = onOpenPoi, onHome = onHome, onTryAr = null)
            else ->
                ArUnavailable(activity, s, onHome, onMap, onFriends) { app.repo.setPreferRadar(true) }
        }
    }
}

/**
 * Живий AR-вид: камера з ARCore і сцена рендерера, HUD (радар, навігація, підказки), бічна панель,
 * мітки місць і дописів, панелі вибраного об'єкта й діалоги. Тримає стан екрана, а дії виконують
 * обробники цього файлу.
 */
@Composable
private fun ArLive(
    app: AppState,
    session: Session,
    onBack: () -> Unit,
    onSettings: () -> Unit,
    onHome: () -> Unit,
    onMap: () -> Unit,
    onMyLocation: () -> Unit,
    onFriends: () -> Unit,
    onOpenPoi: (String) -> Unit,
    onTorch: (Boolean) -> Boolean,
) {
    // ctl is the one controller for the whole screen. Overlays, effects and handlers all reach the
    // scene by sending ArCommand values through it, and they read its ArUiState back.
    val ctl = app.ar
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    // scope belongs to this composition, so likes, placements, reports and photo imports launched
    // in it are cancelled when ArLive leaves. Saves, deletes and caption updates use saveScope
    // instead.
    val scope = rememberCoroutineScope()
    // Saves outlive the screen: leaving AR must not cancel a post on its way to the phone or server.
    val saveScope = app.scope

    // Each flow is collected only while the lifecycle is at least STARTED. Reading its value
    // during composition is what makes ArLive redraw when the flow changes.
    val st = ctl.state.collectAsStateWithLifecycle()
    val position = app.position.collectAsStateWithLifecycle()
    val compass = app.heading.heading.collectAsStateWithLifecycle()
    val discovered = app.repo.discovered.collectAsStateWithLifecycle()
    val scans = app.repo.scans.collectAsStateWithLifecycle()
    val pending = app.pendingArIntent.collectAsStateWithLifecycle()
    val nearby = app.places.nearby.collectAsStateWithLifecycle()
    val hasAccount = app.social.hasAccount.collectAsStateWithLifecycle()
    val profile = app.social.profile.collectAsStateWithLifecycle()
    val manualHere = app.repo.manualHere.collectAsStateWithLifecycle()
    val tipsDone = app.repo.arTipsDone.collectAsStateWithLifecycle()
    val navTarget = app.navTarget.collectAsStateWithLifecycle()
    // One audio player per visit, remembered so that recomposition keeps it. Its playing id drives
    // the window buttons, and its error text is copied into message.
    val audio = remember { ArAudioPlayer(context, ctl) }
    val audioId = audio.playingId.collectAsStateWithLifecycle()
    val audioError = audio.error.collectAsStateWithLifecycle()
    // Camera elevation in degrees, written by the rotation callback below. It is null until the
    // first rotation arrives and is passed as is to the night pins layer.
    val pitch = remember { mutableStateOf<Float?>(null) }

    // The plain holders from here on live as long as ArLive. They survive recomposition, but each
    // time AR is entered they start over closed and empty.
    val torchOn = remember { mutableStateOf(false) }
    val showGlasses = remember { mutableStateOf(false) }
    val glassesChipFor = remember { mutableStateOf<String?>(null) }
    val nightPins = remember { mutableStateOf(true) }
    val nightPost = remember { mutableStateOf<BoardPost?>(null) }
    val selectedPoi = remember { mutableStateOf<String?>(null) }
    val recognizing = remember { mutableStateOf(false) }
    val lastLandmark = remember { mutableStateOf<String?>(null) }
    val showTools = remember { mutableStateOf(false) }
    val showMood = remember { mutableStateOf(false) }
    val pendingCloud = remember { mutableStateOf<ScanCloud?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val compare = remember { mutableStateOf(false) }
    // Value of the timeline slider. It is reset to the model's end year whenever the timeline is
    // switched on.
    val year = remember { mutableFloatStateOf(0f) }
    val cardRect = remember { mutableStateOf<Rect?>(null) }
    // These five draw settings are what arLiveStartDrawing sends as one SetBrush, so a new drawing
    // starts with the last picked tool, colour, width, distance and brush. drawColor holds an ARGB
    // int.
    val drawTool = remember { mutableStateOf(DrawTool.AIR) }
    val drawColor = remember { mutableIntStateOf(0xFFFF2D95.toInt()) }
    val drawWidth = remember { mutableFloatStateOf(0.012f) }
    val drawDist = remember { mutableFloatStateOf(1.2f) }
    val drawBrush = remember { mutableStateOf(Brush.NEON) }
    // null: closed; (null, null): a new window; (id, spec): editing a placed one.
    val windowDialog = remember { mutableStateOf<Pair<Long?, WindowSpec?>?>(null) }
    // Id of the window whose video is open. onWindowMediaTap keeps at most one open and stops
    // audio when it opens one.
    val videoId = remember { mutableStateOf<Long?>(null) }
    // Set the first time a save lands on an approximate position, so that warning shows only once
    // per visit.
    val approxWarned = remember { mutableStateOf(false) }
    // Scene object id whose caption editor is open; null hides the editor.
    val captionFor = remember { mutableStateOf<Long?>(null) }
    val showSurprise = remember { mutableStateOf(false) }
    val showHub = remember { mutableStateOf(false) }
    // restoreReady turns true RESTORE_OFFER_DELAY_MS after entering AR. Only then may the chip
    // that offers the user's own saved objects appear. restoreDismissed hides that chip for the
    // rest of the visit.
    val restoreReady = remember { mutableStateOf(false) }
    val restoreDismissed = remember { mutableStateOf(false) }
    val hereDismissed = remember { mutableStateOf(false) }
    // Read once at first composition and refreshed on every ON_RESUME by the lifecycle observer
    // below.
    val preciseOk = remember { mutableStateOf(app.location.preciseAllowed()) }
    val showTextStamp = remember { mutableStateOf(false) }
    val showStickers = remember { mutableStateOf(false) }
    // A non-null value opens the share prompt for that object. Both prompt handlers set it back to
    // null before they save or publish.
    val shareInfo = remember { mutableStateOf<ArEvent.ShareInfo?>(null) }
    val animNote = remember { mutableStateOf<String?>(null) }
    val commentsFor = remember { mutableStateOf<BoardPost?>(null) }
    val reportFor = remember { mutableStateOf<BoardPost?>(null) }
    val nearbyBoard = remember { mutableStateOf<List<BoardPost>>(emptyList()) }
    val createOpen = remember { mutableStateOf(false) }
    val showNearby = remember { mutableStateOf(false) }
    val clean = remember { mutableStateOf(false) }
    // -1 hides the coach marks. The start value is taken from tipsDone only once, because remember
    // does not run again when that flow changes later.
    val tipsStep = remember { mutableIntStateOf(if (tipsDone.value) -1 else 0) }
    // The last manual point seen by the fix-feeding effect. It is kept so that only a genuinely
    // new point resets the geo fusion.
    val lastManual = remember { mutableStateOf<ManualHere?>(null) }
    // Bounds of the top bar, the rail and the bottom bar in root coordinates, filled by
    // onGloballyPositioned and passed to CoachMarks.
    val tipRects = remember { mutableStateMapOf<String, Rect>() }

    // Bonus events waiting to be shown. The head is the one on screen, and the timed effect below
    // removes it.
    val bonusQueue = remember { mutableStateListOf<BonusEvent>() }
    // Scene object ids placed by the current surprise, so a re-roll or a clear removes just those
    // objects.
    val surpriseIds = remember { mutableStateListOf<Long>() }
    // AR object id → its post id, for objects saved or published during this visit.
    val savedPost = remember { mutableStateMapOf<Long, String>() }
    // Object ids whose phone save is still running. It is a plain set, so changing it causes no
    // recomposition. saveOnPhone and keepOnPhone check it before starting another save of the same
    // object.
    val savingNow = remember { HashSet<Long>() }
    // Captions typed before an object had a post id, keyed by object id. The save that produces
    // the id removes the caption from here and applies it.
    val pendingCaption = remember { HashMap<Long, String>() }
    // Posts by id. The refresh loop and every save, publish, like and caption change add or
    // replace entries. Only the delete paths take entries out.
    val boardPosts = remember { mutableStateMapOf<String, BoardPost>() }
    // Holograms by style id. placeModel builds each one once, off the main thread, and every later
    // model with that style reuses it.
    val holoCache = remember { mutableStateMapOf<String, HoloModel>() }

    // The picker returns a null uri when nothing is chosen, and onPhotoPicked then returns without
    // a message.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        onPhotoPicked(scope, message, ctl, context, app, bonusQueue, uri)
    }

    // ── joins: scene events, sensors, position fixes, audio, torch ──
    LaunchedEffect(ctl) {
        // Collects scene events for as long as ArLive keeps this controller. The collector
        // receives message, shareInfo, savedPost, bonusQueue and the other holders, so its
        // handling of each event lands in the state the UI reads.
        ctl.events.collect(
            ArEventCollector(
                scope, saveScope, app, surpriseIds, haptics, ctl, bonusQueue, recognizing, message,
                position, compass, selectedPoi, lastLandmark, pendingCloud, compare, shareInfo,
                savedPost, savingNow, pendingCaption, boardPosts, approxWarned, animNote,
            )
        )
    }
    DisposableEffect(ctl) {
        // Each rotation matrix goes to the controller and also gives the pitch. With r[8] = -1 the
        // elevation is asin(1) = 90°, and with r[8] = 0 it is 0°. coerceIn keeps float noise such
        // as 1.0000001 inside the domain of asin.
        app.heading.onRotation = { r ->
            ctl.sensorRotation = r
            // Camera looks along the phone's −Z; its elevation is the pitch the night pins need.
            pitch.value = Math.toDegrees(kotlin.math.asin((-r[8]).coerceIn(-1f, 1f).toDouble())).toFloat()
        }
        // The value of ArHeadingDisposer is this effect's dispose result, which runs when the
        // controller changes or ArLive leaves.
        ArHeadingDisposer(app, ctl)
    }
    // Every compass heading is copied to the controller as it arrives.
    LaunchedEffect(ctl) { app.heading.heading.collect { ctl.compassHeading = it } }
    // Phone location fixes go to LocationFixCollector, which receives both the app state and the
    // controller.
    LaunchedEffect(ctl) { app.location.location.collect(LocationFixCollector(app, ctl)) }
    // Keyed on the position, so each new point is passed to the heading source. A null position
    // leaves the heading source as it was.
    LaunchedEffect(getPosition(position)) {
        getPosition(position)?.let { app.heading.setLocation(it.lat, it.lon) }
    }
    // GPS fixes are held back while a demo city or a manual "I'm here" is set; that point is fed
    // instead, kept fresh, and a new manual point starts the geo fusion over.
    val demo by app.repo.demoCity.collectAsStateWithLifecycle()
    // Keyed on both the manual point and the demo city, so any change cancels the running feed
    // loop and starts a new one.
    LaunchedEffect(getManualHere(manualHere), demo) {
        val m = getManualHere(manualHere)
        // Only a non-null point that differs from the last one resets the fusion. Clearing the
        // manual point, or changing only the demo city, does not.
        if (m != null && m != getLastManual(lastManual)) ctl.send(ArCommand.ResetGeo)
        setLastManual(lastManual, m)
        // The demo city wins over the manual point. With neither set, the effect ends here and no
        // synthetic fixes are sent.
        val here = demo?.point ?: m?.point ?: return@LaunchedEffect
        // Demo fixes claim 5 m of accuracy; manual ones claim MANUAL_HERE_ACCURACY_M, which is 8
        // m.
        val acc = if (demo != null) 5f else MANUAL_HERE_ACCURACY_M.toFloat()
        // Resends the same point every 5 s with a fresh elapsed-realtime stamp, until a key
        // changes or ArLive leaves. The delay is where cancellation takes effect.
        while (true) {
            ctl.pushFix(GeoFix(here.lat, here.lon, acc, SystemClock.elapsedRealtimeNanos()))
            delay(5_000)
        }
    }
    // Mirrors the app-level target into the controller; null clears navigation in the scene.
    LaunchedEffect(navTarget.value) { ctl.navTarget = getNavTarget(navTarget) }
    // Recomputed when the position or the nearby list changes. Each place gets a bearing and
    // distance from here, and only those under 600 m reach the scene: a place at 550 m stays, one
    // at 650 m drops out. With no position, the controller keeps its previous list.
    LaunchedEffect(getPosition(position), getNearby(nearby)) {
        val here = getPosition(position) ?: return@LaunchedEffect
        ctl.poiGeo = getNearby(nearby).map { PoiGeo(it.id, Geo.bearing(here, it.latLon), Geo.distance(here, it.latLon)) }
            .filter { it.distanceM < 600 }
    }
    // The audio player's cleanup runs when this screen leaves or the player changes.
    DisposableEffect(audio) { ArAudioDisposer(audio) }
    // Keyed on Unit, so the torch disposer is created once, built around onTorch, and runs when
    // ArLive leaves.
    DisposableEffect(Unit) { ArTorchDisposer { onTorch(it) } }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Permission can be changed in system settings while the app is paused. Precise location is
    // therefore read again on each resume, and the approximate-place chip follows the new value.
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, ev ->
            if (ev == Lifecycle.Event.ON_RESUME) setPreciseOk(preciseOk, app.location.preciseAllowed())
        }
        lifecycle.addObserver(obs)
        onDispose { lifecycle.removeObserver(obs) }
    }

    // Posts near the viewer, with Virtual Ukraine spots, go to the scene; refreshed every 30 s or
    // sooner when the viewer moves 60 m or the virtual layer changes.
    LaunchedEffect(ctl) {
        // Each round queries posts around the current position, pushes them to the scene and then
        // waits. A failed query leaves the previous posts on screen.
        while (true) {
            val pos = app.position.value
            // With no position yet, it polls every 3 s without querying.
            if (pos == null) { delay(3_000); continue }
            // The layer switch and density are read before the query and passed with pos to
            // ArLiveSignals; when that call returns, the wait ends.
            val vu = ctl.virtualUkraine
            val dens = ctl.virtualDensity
            // Queries posts within a radius of 300 around the viewer. runCatching swallows a
            // failure, and the loop goes straight to the wait.
            runCatching { app.board.nearby(pos.lat, pos.lon, 300) }.onSuccess { posts ->
                val shown = posts.filter { app.repo.allowed(it.authorId, it.mine, it.friend) }
                    .sortedWith(DistanceComparator(pos))
                // Entries are added or replaced here but never removed, so a selected object keeps
                // its post after moving out of range.
                shown.forEach { boardPosts[it.id] = it }
                // The list is filtered by the repo's author rules and sorted by DistanceComparator
                // before it is stored. The nearby panel, the rail badge, the night pins and the
                // restore chip all read it.
                setNearbyBoard(nearbyBoard, shown)
                // Virtual spots are built only while the virtual layer is on.
                val virtual = if (vu) VirtualSpotsLambda(pos, ctl).invoke() else emptyList()
                // Board posts and virtual spots go to the scene in one ShowPosts, together with
                // the point they were queried around.
                ctl.send(ArCommand.ShowPosts(pos.lat, pos.lon, boardPostSpecs(shown) + virtual))
            }
            // Waits for ArLiveSignals for at most 30 s. On timeout, withTimeoutOrNull cancels the
            // wait and returns null; either way, the next round starts.
            withTimeoutOrNull(30_000) { ArLiveSignals(app, ctl, pos, vu, dens).invoke() }
        }
    }
    LaunchedEffect(Unit) {
        // After the delay, the restore chip in ArLiveGeoChips is allowed to show.
        delay(RESTORE_OFFER_DELAY_MS)
        setRestoreReady(restoreReady, true)
    }

    // The intent queued elsewhere (Home, a place, the collection) is taken once and acted on.
    LaunchedEffect(getPending(pending)) {
        // The intent is cleared at once, so it runs only one time. The clear changes the key, and
        // the new run finds null and returns.
        val intent = getPending(pending) ?: return@LaunchedEffect
        app.pendingArIntent.value = null
        when (intent) {
            // Draw goes straight into drawing mode with the current brush settings.
            ArIntent.Draw -> arLiveStartDrawing(ctl, selectedPoi, drawTool, drawColor, drawWidth, drawDist, drawBrush)
            ArIntent.Objects -> setShowTools(showTools, true)
            ArIntent.Surprise -> setShowSurprise(showSurprise, true)
            // A (null, null) pair opens the window editor for a new window.
            ArIntent.Window -> windowDialog.value = null to null
            // NewScan goes straight to scan setup without opening the tools sheet.
            ArIntent.NewScan -> ctl.send(ArCommand.BeginScanSetup)
            ArIntent.Glasses -> setShowGlasses(showGlasses, true)
            ArIntent.Metaverse -> setShowHub(showHub, true)
            is ArIntent.PlaceScan -> placeScan(
                scope, ctl, app, message, intent.scanId,
                getScans(scans).firstOrNull { it.id == intent.scanId }?.name ?: "Скан",
            )
            is ArIntent.PlaceHistoric -> placeHistoric(scope, holoCache, ctl, intent.modelId)
            is ArIntent.PlaceHologramFor -> app.poi(intent.poiId)?.let { placeHologramFor(message, scope, holoCache, ctl, it) }
            is ArIntent.FocusPoi -> setSelectedPoi(selectedPoi, intent.poiId)
        }
    }

    // A message stays 4 s; a new one restarts the clock.
    LaunchedEffect(getMessage(message)) {
        // Clearing after the delay changes the key to null, and that run does nothing.
        if (getMessage(message) != null) { delay(4_000); setMessage(message, null) }
    }
    // Audio errors are shown like any other message and disappear after 4 s.
    LaunchedEffect(getAudioError(audioError)) { getAudioError(audioError)?.let { setMessage(message, it) } }
    // Bonuses are shown one at a time, about 3.8 s each.
    LaunchedEffect(bonusQueue.firstOrNull()) {
        // Each new head restarts this effect with a long-press buzz. Emptiness is checked again
        // after the delay, because the queue can change in the meantime. Removing the head makes
        // the next event the new key.
        if (bonusQueue.isNotEmpty()) {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            delay(3_800)
            if (bonusQueue.isNotEmpty()) bonusQueue.removeAt(0)
        }
    }

    // One snapshot of the controller state per composition; everything below reads this ui value.
    val ui = getSt(st)
    // Null when nothing is selected, or when the selected id no longer matches a scene object.
    val selectedObj = ui.objects.find { it.id == ui.selectedId }
    // Back closes what is open in AR first; with nothing open it leaves the screen.
    BackHandler(
        ui.mode != ArMode.EXPLORE || getCreateOpen(createOpen) || selectedObj != null ||
            getSelectedPoi(selectedPoi) != null || getClean(clean),
    ) { onBack(ctl, selectedObj, st, createOpen, selectedPoi, clean) }
    // The chosen place is looked up in the nearby list first and then through app.poi. That way a
    // place focused by an intent can still be shown when it is not in the nearby list.
    val poi = getSelectedPoi(selectedPoi)?.let { id -> getNearby(nearby).find { it.id == id } ?: app.poi(id) }
    // Compass pins replace camera pins only when the scene reports dark mode and the user has left
    // night pins on, which is the default.
    val dark = ui.darkMode && getNightPins(nightPins)
    // Metaverse effects receive the ui state and report through message.
    MetaverseEffects(app, ctl, ui) { setMessage(message, it) }

    // Children stack in order: the GL surface first, then the gesture layer, markers and HUD, and
    // finally sheets and dialogs on top.
    Box(Modifier.fillMaxSize()) {
        // Camera start errors from the surface become ordinary messages.
        ArGlSurface(ctl, session) { setMessage(message, it) }
        // Gestures over the scene: strokes while drawing, else taps and pinch/rotate/drag.
        Box(
            Modifier.fillMaxSize().then(
                if (ui.mode == ArMode.DRAW) Modifier.drawGestures(
                    onStart = { x, y -> ctl.send(ArCommand.StrokeStart(x, y)) },
                    onMove = { x, y -> ctl.send(ArCommand.StrokeMove(x, y)) },
                    onEnd = { ctl.send(ArCommand.StrokeEnd) },
                ) else Modifier
                    .pointerInput(Unit) { detectTapGestures { ctl.send(ArCommand.Tap(it.x, it.y)) } }
                    .pointerInput(Unit) {
                        // Pinch, rotate and drag arrive together as centroid, pan, zoom factor and
                        // rotation in degrees, all in screen pixels, and are sent as one
                        // Transform.
                        detectTransformGestures { c, pan, zoom, rot ->
                            ctl.send(ArCommand.Transform(c.x, c.y, pan.x, pan.y, zoom, rot))
                        }
                    }
            )
        )
        // The sweep overlay shows only while scanning, not during setup or review.
        if (ui.mode == ArMode.SCANNING) ScanSweepOverlay(Modifier.fillMaxSize())

        // Place pins, object markers and window media buttons where the scene projects them.
        if (!getClean(clean) && ui.mode == ArMode.EXPLORE) {
            // Scene markers are joined to the nearby list by id. A marker whose place is no longer
            // in that list is skipped.
            ui.poiMarkers.forEach { m ->
                val p = getNearby(nearby).find { it.id == m.poiId } ?: return@forEach
                // Discovered places are tinted gold and others holo. A tap selects the place,
                // closes the create menu and clears the scene selection.
                StarPin(
                    "${p.name} · ${Geo.formatDistance(m.distanceM)}",
                    selected = p.id == getSelectedPoi(selectedPoi),
                    modifier = Modifier.anchorBottomCenter(m.x, m.y),
                    accent = if (p.id in getDiscovered(discovered)) Palette.gold else Palette.holo,
                ) { onPoiTap(p, ctl, selectedPoi, createOpen) }
            }
            // Object and post markers. A tap clears the place selection and selects the object in
            // the scene.
            ui.markers.forEach { m ->
                Text(
                    "${m.title} · ${Geo.formatDistance(m.distance.toDouble())}",
                    Modifier.anchorBottomCenter(m.x, m.y).clip(RoundedCornerShape(10.dp))
                        .background(Color(0xB30E1830)).clickable { onMarkerTap(ctl, m, selectedPoi) }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    color = Color.White, fontSize = 11.sp,
                )
            }
            // Friends sharing their place: a label over each avatar.
            ui.friendMarkers.forEach { f ->
                Text(
                    listOf(f.emoji, f.name, f.mood).filter { it.isNotBlank() }.joinToString(" ") +
                        " · ${Geo.formatDistance(f.distanceM)}",
                    Modifier.anchorBottomCenter(f.x, f.y).clip(RoundedCornerShape(10.dp))
                        .background(Color(0xB30E1830)).padding(horizontal = 8.dp, vertical = 4.dp),
                    color = Color.White, fontSize = 11.sp,
                )
            }
            // Windows are drawn in the order DepthDescendingComparator gives, so later ones sit
            // above earlier ones. A window whose object is gone or has no spec is skipped.
            ui.windows.sortedWith(DepthDescendingComparator()).forEach { w ->
                val spec = ui.objects.find { it.id == w.id }?.window ?: return@forEach
                // A window counts as playing when either the audio player or the open video is on
                // it.
                val playing = getAudioId(audioId) == w.id || getVideoId(videoId) == w.id
                WindowPanel(w, spec, ui.focalPx, playing, video = getVideoId(videoId) == w.id) {
                    onWindowMediaTap(audio, videoId, w.id, spec)
                }
            }
        }
        // In the dark the camera sees nothing: posts are pinned by compass instead.
        if (dark) CompassPinsLayer(
            getNearbyBoard(nearbyBoard), getPosition(position), getCompass(compass), getPitch(pitch), ui.focalPx,
        ) { setNightPost(nightPost, it) }

        // Cardboard mode replaces the HUD entirely, clean mode leaves only the eye button, and
        // otherwise the full HUD shows.
        if (ui.cardboard) {
            CardboardOverlay(ctl) { setMessage(message, it) }
        } else if (getClean(clean)) {
            // The eye button leaves clean mode; Back does the same when nothing else is open.
            Text(
                "👁", Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(12.dp).clip(CircleShape)
                    .glass(CircleShape).clickable { setClean(clean, false) }.padding(10.dp),
                fontSize = 20.sp,
            )
        } else {
            // Top: leave, tips, radar, torch, settings; then the notes and chips.
            Column(Modifier.fillMaxWidth().statusBarsPadding()) {
                // The top row is measured for the coach marks.
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp)
                        .onGloballyPositioned { tipRects["top"] = it.boundsInRoot() },
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // This onBack is ArLive's parameter. Close therefore leaves the screen at
                        // once, instead of stepping back through open panels as the Back key does.
                        HudButton(Icons.Rounded.Close, "Закрити AR", onBack)
                        // Restarts the tips at step 0, even when they were finished before.
                        HudButton(Icons.Rounded.QuestionMark, "Підказки") { setTipsStep(tipsStep, 0) }
                    }
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopCenter) {
                        // The radar uses the same 600 m cutoff as the scene's place list and marks
                        // the selected place.
                        val here = getPosition(position)
                        val pois = if (here == null) emptyList() else getNearby(nearby).mapNotNull { p ->
                            val d = Geo.distance(here, p.latLon)
                            if (d > 600) null else RadarPoi(Geo.bearing(here, p.latLon), d, p.id == getSelectedPoi(selectedPoi))
                        }
                        // Uses the scene's AR heading when it has one, and the compass otherwise.
                        Radar(ui.arHeading ?: getCompass(compass), pois, ui.radar, Modifier.size(110.dp))
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        HudButton(Icons.Rounded.Settings, "Налаштування", onSettings)
                        // The icon shows the action, so the "off" lamp appears while the torch is
                        // on.
                        HudButton(
                            if (getTorchOn(torchOn)) Icons.Rounded.FlashlightOff else Icons.Rounded.FlashlightOn,
                            "Ліхтарик",
                        ) { onTorchToggle(onTorch, torchOn, message) }
                        // The night pins toggle exists only while the scene reports darkness.
                        if (ui.darkMode) HudButton(Icons.Rounded.PinDrop, "Мітки в темряві") {
                            setNightPins(nightPins, !getNightPins(nightPins))
                        }
                    }
                }
                // Closing the pill clears the app-level target, and the navTarget effect then
                // clears the controller's copy.
                getNavTarget(navTarget)?.let { t ->
                    NavPill(t, ui.nav, ui.geoAccuracy, Modifier.padding(horizontal = 12.dp, vertical = 4.dp).fillMaxWidth()) {
                        app.navTarget.value = null
                    }
                }
                ui.trackingHint?.let {
                    Text(
                        it, Modifier.align(Alignment.CenterHorizontally).padding(6.dp).glass(RoundedCornerShape(14.dp))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        color = Color.White, fontSize = 13.sp,
                    )
                }
                getMessage(message)?.let {
                    Text(
                        it, Modifier.padding(horizontal = 12.dp, vertical = 4.dp).fillMaxWidth()
                            .glass(RoundedCornerShape(16.dp)).padding(12.dp),
                        color = Color.White, fontSize = 14.sp,
                    )
                }
                // The chip's action shares an update for the selected object. With nothing
                // selected, it does nothing.
                getAnimNote(animNote)?.let { GeoChip(it, "Зберегти місце") { selectedObj?.let { o -> sendShareUpdate(ctl, o) } } }
                ArLiveGeoChips(
                    position, ui, onMyLocation, manualHere, preciseOk, hereDismissed, restoreReady, restoreDismissed,
                    nearbyBoard, glassesChipFor, showGlasses, ctl,
                )
            }

            // Right: the rail.
            ArRail(
                Modifier.align(Alignment.CenterEnd).padding(end = 8.dp)
                    .onGloballyPositioned { tipRects["rail"] = it.boundsInRoot() }
            ) {
                val here = getPosition(position)
                // Rail badge: how many nearby posts lie under 100 m; 0 while there is no position.
                val nearCount = if (here == null) 0 else getNearbyBoard(nearbyBoard).count {
                    Geo.distance(here, LatLon(it.lat, it.lon)) < 100
                }
                ArLiveRailItems(
                    ctl, nearCount, app, createOpen, selectedPoi, drawTool, drawColor, drawWidth, drawDist, drawBrush,
                    windowDialog, showTools, showSurprise, lastLandmark, showMood, st, showHub, showGlasses,
                    showNearby, clean, message,
                )
            }

            // Bottom: what is selected, then the tab bar whose middle button recognises.
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
                // Only the head of the bonus queue is shown.
                bonusQueue.firstOrNull()?.let { BonusToast(it, Modifier.align(Alignment.CenterHorizontally)) }
                // The coverage ring shows during scan setup and scanning.
                if (ui.mode == ArMode.SCAN_SETUP || ui.mode == ArMode.SCANNING) {
                    CoverageRing(ui.coverage, Modifier.align(Alignment.CenterHorizontally).size(120.dp))
                }
                ScanPanel(ctl, ui)
                if (ui.mode == ArMode.DRAW) DrawBar(
                    ctl, ui, drawTool, drawColor, drawWidth, drawDist, drawBrush,
                    onTextStamp = { setShowTextStamp(showTextStamp, true) },
                    onStickers = { setShowStickers(showStickers, true) },
                )
                // While placing, a pill cancels the placement. A missing title shows as empty
                // quotes.
                if (ui.mode == ArMode.PLACING) {
                    PillButton(
                        "Скасувати «${ui.placingTitle ?: ""}»", Modifier.align(Alignment.CenterHorizontally).padding(8.dp),
                        color = Color(0x55FFFFFF),
                    ) { ctl.send(ArCommand.CancelPlacing) }
                }
                // Only one card shows, chosen in this order: a night pin's post, then the selected
                // scene object, then the selected place.
                val nightP = getNightPost(nightPost)
                when {
                    nightP != null -> InfoCard(
                        postTitle(nightP), postSubtitle(nightP),
                        Modifier.align(Alignment.CenterHorizontally).padding(12.dp),
                        actions = {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Hands the post to the map screen through app.placeOnMap and
                                // closes the card.
                                PillButton("На мапі") { showOnMap(app, nightP, onMap, nightPost) }
                                // Starts navigation to the post and closes the card.
                                PillButton("Вести", color = Palette.green) { navigateToPost(app, nightP, nightPost, message) }
                            }
                        },
                        onClose = { setNightPost(nightPost, null) },
                    )
                    selectedObj != null -> ArLiveSelectedPanel(
                        app, ctl, selectedObj, st, savedPost, boardPosts, saveScope, scope, message, animNote,
                        commentsFor, reportFor, captionFor, windowDialog, compare, year, onMap,
                    )
                    // A place without a tagline shows the first 140 characters of its description.
                    poi != null -> InfoCard(
                        poi.name, poi.tagline.ifBlank { poi.description.take(140) },
                        Modifier.align(Alignment.CenterHorizontally).padding(12.dp)
                            .onGloballyPositioned { setCardRect(cardRect, it.boundsInRoot()) },
                        actions = {
                            PoiActions(poi, onOpenPoi, app, selectedPoi, message, lastLandmark, scope, ctl, holoCache, showMood)
                        },
                        onClose = { setSelectedPoi(selectedPoi, null) },
                    )
                }
                // Measured for the coach marks.
                Box(Modifier.onGloballyPositioned { tipRects["bottom"] = it.boundsInRoot() }) {
                    // The middle button starts recognition. selectedIndex 1 marks AR as the
                    // current tab.
                    BottomBar(
                        onHome = onHome, onMap = onMap,
                        onScan = { startRecognition(haptics, ctl, recognizing, st, message) },
                        onBundcheki = onFriends, selectedIndex = 1,
                        isLoggedIn = getHasAccount(hasAccount),
                        scanLabel = if (getRecognizing(recognizing)) "Розпізнаю…" else "Розпізнати",
                    )
                }
            }
        }

        // The nearby panel is drawn after the HUD, so its dimmed backdrop covers the HUD.
        if (getShowNearby(showNearby)) ArLiveNearbyPanel(
            app, ctl, getPosition(position), getNearby(nearby), getNearbyBoard(nearbyBoard), ui,
            showNearby, message, onOpenPoi, onMyLocation,
        )

        // Sheets and dialogs.
        if (getShowTools(showTools)) ToolsSheet(
            getScans(scans),
            onClose = { setShowTools(showTools, false) },
            onLibrary = { setShowTools(showTools, false); placeLibrary(scope, ctl, message, it) },
            onHistoric = { setShowTools(showTools, false); placeModel(scope, holoCache, ctl, it) },
            onNewScan = { beginScanSetup(ctl, showTools) },
            onPlaceScan = { placeScanned(showTools, scope, ctl, app, message, it) },
            onPhoto = { pickPhoto(photoPicker, showTools) },
            onTextStamp = { setShowTools(showTools, false); arLiveStartDrawing(ctl, selectedPoi, drawTool, drawColor, drawWidth, drawDist, drawBrush); setShowTextStamp(showTextStamp, true) },
            onStickers = { setShowTools(showTools, false); arLiveStartDrawing(ctl, selectedPoi, drawTool, drawColor, drawWidth, drawDist, drawBrush); setShowStickers(showStickers, true) },
            onClearScene = { clearScene(ctl, showTools) },
        )
        // The sheet is told whether a surprise is already in the scene. Scatter and clear both
        // close the sheet first.
        if (getShowSurprise(showSurprise)) SurpriseSheet(
            app.repo.surprise.value, surpriseIds.isNotEmpty(),
            onClose = { setShowSurprise(showSurprise, false) },
            onScatter = { opts, reroll ->
                setShowSurprise(showSurprise, false)
                surprise(app, scope, selectedPoi, surpriseIds, savedPost, ctl, saveScope, st, boardPosts, message, opts, reroll)
            },
            onClear = {
                setShowSurprise(showSurprise, false)
                clearSurprise(saveScope, app, savedPost, surpriseIds, boardPosts, ctl, st)
            },
        )
        // Text stamps and stickers close their sheet before the stamp is sent.
        if (getShowTextStamp(showTextStamp)) TextStampSheet({ setShowTextStamp(showTextStamp, false) }) { text, size, surface ->
            stampText(ctl, showTextStamp, message, text, size, surface)
        }
        if (getShowStickers(showStickers)) StickerSheet({ setShowStickers(showStickers, false) }) { sticker, size, surface ->
            stampSticker(ctl, showStickers, sticker, size, surface)
        }
        // A null editId means a new window; otherwise the editor edits that object, starting from
        // its current spec.
        getWindowDialog(windowDialog)?.let { (editId, spec) ->
            WindowEditor(spec, onClose = { setWindowDialog(windowDialog, null) }) {
                placeOrUpdateWindow(editId, ctl, windowDialog, st, it)
            }
        }
        // Public visibility is offered only with a public profile. onKeep saves to the phone, and
        // the trailing lambda publishes.
        getShareInfo(shareInfo)?.let { info ->
            SharePrompt(
                info, app.board.suggestedName(), getProfile(profile)?.publicProfile == true,
                onClose = { setShareInfo(shareInfo, null) },
                onKeep = { caption ->
                    keepPhotoOnPhone(
                        info, shareInfo, savingNow, pendingCaption, savedPost, saveScope, app, boardPosts, ctl,
                        message, approxWarned, caption,
                    )
                },
            ) { name, caption, visibility ->
                publishPhoto(
                    info, shareInfo, app, saveScope, message, savingNow, pendingCaption, savedPost, boardPosts, ctl,
                    approxWarned, name, caption, visibility,
                )
            }
        }
        // The caption editor opens on the post's cached caption, or empty when the object has no
        // post yet or the post is not cached.
        getCaptionFor(captionFor)?.let { objId ->
            val pid = ui.objects.find { it.id == objId }?.postId ?: savedPost[objId]
            CaptionEditor(pid?.let { boardPosts[it]?.caption }.orEmpty(), onClose = { setCaptionFor(captionFor, null) }) {
                saveCaption(pid, objId, pendingCaption, ctl, captionFor, saveScope, app, boardPosts, message, it)
            }
        }
        // The comment count reported by the sheet is written back to the cache. Reporting from the
        // sheet closes it and opens the report dialog for the same post.
        getCommentsFor(commentsFor)?.let { p ->
            CommentsSheet(
                app, p, onClose = { setCommentsFor(commentsFor, null) },
                onCount = { n -> setPostCount(boardPosts, p, n) },
            ) { setCommentsFor(commentsFor, null); openReport(p, reportFor) }
        }
        if (getShowHub(showHub)) MetaverseHub(app, ctl, ui, { setMessage(message, it) }) { setShowHub(showHub, false) }
        if (getShowGlasses(showGlasses)) GlassesSheet(ctl, ui, { setMessage(message, it) }) { setShowGlasses(showGlasses, false) }
        // A finished scan waits here until the user saves, discards or continues. Each choice
        // clears pendingCloud.
        getPendingCloud(pendingCloud)?.let { cloud ->
            SaveScanDialog(
                cloud,
                onSave = { name -> saveCloudScan(saveScope, pendingCloud, cloud, ctl, app, message, bonusQueue, name) },
                onDiscard = { exitScan(ctl, pendingCloud) },
                onContinue = { resumeScan(ctl, pendingCloud) },
            )
        }
        if (getShowMood(showMood)) {
            // The mood targets the last landmark and falls back to the selected place. Sharing
            // needs both an account and a target.
            val moodPoi = getLastLandmark(lastLandmark)?.let { app.poi(it) } ?: poi
            MoodDialog(
                moodPoi?.name ?: "це місце", canShare = getHasAccount(hasAccount) && moodPoi != null,
                publicEnabled = getProfile(profile)?.publicProfile == true,
                onDismiss = { setShowMood(showMood, false) },
            ) { emoji, text, share ->
                saveMood(moodPoi?.id, bonusQueue, app, moodPoi, scope, showMood, message, emoji, text, share)
            }
        }
        getReportFor(reportFor)?.let { p ->
            ReportDialog(onDismiss = { setReportFor(reportFor, null) }) { reason ->
                reportPost(scope, reportFor, app, p, message, reason)
            }
        }

        // Clean mode hides the tips without resetting the step, so they come back with the HUD.
        if (getTipsStep(tipsStep) >= 0 && !getClean(clean)) {
            CoachMarks(getTipsStep(tipsStep), tipRects, onNext = { onTipsNext(app, tipsStep) }, onSkip = { onTipsDone(app, tipsStep) })
        }
    }
}

/** Кругла скляна кнопка HUD. */
@Composable
private fun HudButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    // A 44 dp circle; the label becomes the icon's content description.
    Box(
        Modifier.size(44.dp).clip(CircleShape).glass(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, label, tint = Color.White, modifier = Modifier.size(22.dp)) }
}

/**
 * Плашки про місце: телефон дає лише приблизне місце → «Я тут»; збережене поруч ще не показано →
 * «Показати»; підʼєднано зовнішній екран → окуляри.
 */
@Composable
private fun ArLiveGeoChips(
    position: State<LatLon?>, ui: ArUiState, onMyLocation: () -> Unit,
    manualHere: State<ManualHere?>, preciseOk: MutableState<Boolean>, hereDismissed: MutableState<Boolean>,
    restoreReady: MutableState<Boolean>, restoreDismissed: MutableState<Boolean>,
    nearbyBoard: MutableState<List<BoardPost>>, glassesChipFor: MutableState<String?>,
    showGlasses: MutableState<Boolean>, ctl: ArController,
) {
    if (!getPreciseOk(preciseOk) && getManualHere(manualHere) == null && !getHereDismissed(hereDismissed)) {
        GeoChip(
            "Телефон дає лише приблизне місце (±2 км) — позначте на мапі, де ви, щоб мітки стали на свої місця",
            "Я тут", onClose = { setHereDismissed(hereDismissed, true) },
        ) { setHereDismissed(hereDismissed, true); onMyLocation() }
    }
    val here = getPosition(position)
    // Counts the user's own posts within RESTORE_RADIUS_M (120 m) that the scene has not shown,
    // offered only after the delay and until dismissed. An unshown own post at 100 m counts; one
    // at 130 m does not.
    val hidden = if (here == null || !getRestoreReady(restoreReady) || getRestoreDismissed(restoreDismissed)) emptyList()
    else getNearbyBoard(nearbyBoard).filter {
        it.mine && Geo.distance(here, LatLon(it.lat, it.lon)) <= RESTORE_RADIUS_M && ui.nearPosts[it.id]?.shown != true
    }
    if (hidden.isNotEmpty()) {
        GeoChip(
            "Поруч ваші збережені об'єкти (${hidden.size}), але GPS ще неточний — поставити їх перед вами?",
            "Показати", onClose = { setRestoreDismissed(restoreDismissed, true) },
        ) {
            setRestoreDismissed(restoreDismissed, true)
            // Each hidden post is placed in front of the user, and its position in the list is
            // passed as the second argument.
            hidden.forEachIndexed { i, p -> ctl.send(ArCommand.PlaceHere(p.id, i)) }
        }
    }
    val gd = ui.glassesDisplay
    // The glasses chip shows once per display name. Both buttons store the name, so the same
    // display stops asking, while a display with a different name asks again.
    if (gd != null && !ui.glasses && getGlassesChipFor(glassesChipFor) != gd.name) {
        GeoChip("Підʼєднано «${gd.name}» — показати AR в окулярах?", "Окуляри", onClose = { setGlassesChipFor(glassesChipFor, gd.name) }) {
            setGlassesChipFor(glassesChipFor, gd.name)
            setShowGlasses(showGlasses, true)
        }
    }
}

/** Панель вибраного об'єкта: чужий допис — картка допису, свій — панель власної мітки. */
@Composable
private fun ArLiveSelectedPanel(
    app: AppState, ctl: ArController, selectedObj: ObjInfo, st: State<ArUiState>,
    savedPost: SnapshotStateMap<Long, String>, boardPosts: SnapshotStateMap<String, BoardPost>,
    saveScope: CoroutineScope, scope: CoroutineScope, message: MutableState<String?>, animNote: MutableState<String?>,
    commentsFor: MutableState<BoardPost?>, reportFor: MutableState<BoardPost?>, captionFor: MutableState<Long?>,
    windowDialog: MutableState<Pair<Long?, WindowSpec?>?>, compare: MutableState<Boolean>, year: MutableFloatState,
    onMap: () -> Unit,
) {
    // The object's own post id wins; otherwise it uses the id recorded when the object was saved
    // during this visit.
    val pid = selectedObj.postId ?: savedPost[selectedObj.id]
    val selPost = pid?.let { boardPosts[it] }
    // An object the user cannot edit, whose post is in the cache, gets the post card. Without a
    // cached post, it falls through to the own-object panel.
    if (!selectedObj.editable && selPost != null) {
        PostCard(
            selPost,
            onLike = { likeSelected(selPost, scope, app, boardPosts, message) },
            onComments = { openCommentsFor(selPost, commentsFor) },
            onReport = { openReport(selPost, reportFor) },
            onDelete = { deleteChosenPost(selPost, selectedObj, saveScope, app, boardPosts, ctl, message) },
            onClose = { ctl.send(ArCommand.Select(null)) },
            onHideAuthor = { hideAuthorPosts(app, selPost, ctl, selectedObj, message) },
        )
        return
    }
    // Historic objects get timeline and hologram controls only when HistoricModels knows their ref
    // id.
    val historic = if (selectedObj.kind == ObjKind.HISTORIC) selectedObj.refId?.let { HistoricModels.get(it) } else null
    Column {
        if (historic != null) {
            Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ArLiveTimelineButton(historic, ctl, selectedObj, compare, year)
                // The label names the mode the button switches to.
                PillButton(if (selectedObj.holo) "Суцільна" else "Голограма", color = Color(0x55FFFFFF)) {
                    setHologram(ctl, selectedObj, !selectedObj.holo)
                }
            }
            // The slider spans startYear to nowYear. Every year from endYear on gives full
            // progress in timelineValues.
            if (getCompare(compare)) {
                Slider(
                    getYear(year), { setTimelineYear(historic, ctl, selectedObj, year, it) },
                    Modifier.padding(horizontal = 16.dp),
                    valueRange = historic.startYear.toFloat()..historic.nowYear.toFloat(),
                )
                Text(
                    "${getYear(year).toInt()}", Modifier.padding(horizontal = 16.dp),
                    color = Color.White, fontSize = 13.sp,
                )
            }
        }
        // Published means the object has a post id that is not a phone-only draft.
        // removeSelectedObj deletes the phone copy only for unpublished objects.
        val published = pid != null && !pid.startsWith(BoardPost.PHONE_PREFIX)
        // Actions that do not apply get null. Save place needs a saved, editable object. Delete
        // needs a published post, which guarantees pid is non-null for confirmDeletePost.
        // Animation needs a model, scan or cloud. Map placement needs a post id.
        OwnObjectPanel(
            title = selectedObj.title,
            subtitle = selectedObj.subtitle,
            published = published,
            isDrawing = selectedObj.kind == ObjKind.DRAWING,
            onPublish = { publishObject(ctl, selectedObj) },
            onReplay = { replayObject(ctl, selectedObj) },
            onRemove = { removeSelectedObj(ctl, selectedObj, pid, published, saveScope, boardPosts, app) },
            onClose = { ctl.send(ArCommand.Select(null)) },
            saved = pid != null,
            onSavePlace = if (pid != null && selectedObj.editable) ({ sendShareUpdate(ctl, selectedObj) }) else null,
            onEdit = selectedObj.window?.let { w -> { windowDialog.value = selectedObj.id to w } },
            onComments = selPost?.let { p -> { openComments(p, commentsFor) } },
            likes = selPost?.likes ?: 0,
            comments = selPost?.comments ?: 0,
            onDeletePost = if (published) ({ confirmDeletePost(pid, selectedObj, saveScope, app, boardPosts, ctl, message) }) else null,
            anim = selectedObj.anim,
            onAnim = if (selectedObj.kind == ObjKind.MODEL || selectedObj.kind == ObjKind.SCAN || selectedObj.kind == ObjKind.CLOUD) {
                { a -> chooseAnim(selectedObj, pid, ctl, animNote, message, a) }
            } else null,
            caption = selPost?.caption.orEmpty(),
            onCaption = { setCaptionFor(captionFor, selectedObj.id) },
            onPlaceOnMap = if (pid != null) ({ placeOnMap(savedPost, ctl, app, onMap, st, boardPosts, message, selectedObj.id) }) else null,
            placeApprox = selPost?.approx == true,
        )
    }
}

/** «Поруч»: дописи й місця навколо з відстанню; «Вести» показує стрілки до них. */
@Composable
private fun ArLiveNearbyPanel(
    app: AppState, ctl: ArController, here: LatLon?, places: List<Poi>, posts: List<BoardPost>, ui: ArUiState,
    showNearby: MutableState<Boolean>, message: MutableState<String?>,
    onOpenPoi: (String) -> Unit, onMyLocation: () -> Unit,
) {
    // Post rows keep the distance order of the nearby list and record whether the scene currently
    // shows each post.
    val postRows = if (here == null) emptyList() else posts.map {
        val at = LatLon(it.lat, it.lon)
        NearbyPostRow(it, Geo.distance(here, at), Geo.bearing(here, at), ui.nearPosts[it.id]?.shown == true)
    }
    // Places within 1500 m, nearest first, at most 20.
    val placeRows = if (here == null) emptyList() else places.map {
        NearbyPlaceRow(it, Geo.distance(here, it.latLon), Geo.bearing(here, it.latLon))
    }.filter { it.distanceM < 1500 }.sortedBy { it.distanceM }.take(20)
    // Tapping the dimmed backdrop closes the panel.
    Box(Modifier.fillMaxSize().background(Color(0x99050914)).clickable { setShowNearby(showNearby, false) }) {
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp).glass(RoundedCornerShape(24.dp))
                .clickable(enabled = false) {}.padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Поруч", Modifier.weight(1f), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                PillButton("Моє місце", color = Color(0x55FFFFFF)) { onMyLocationClicked(onMyLocation, showNearby) }
            }
            if (here == null) Text("Шукаємо, де ви…", color = Color.White.copy(0.7f), fontSize = 13.sp)
            postRows.forEach { r ->
                NearbyLine("${postIcon(r.post)} ${postTitle(r.post)}", "${postKind(r.post)} · ${Geo.formatDistance(r.distanceM)}") {
                    // "Сюди" is offered only for posts the scene has not shown yet.
                    if (!r.shown) PillButton("Сюди", color = Color(0x55FFFFFF)) { onPlaceHereClicked(ctl, showNearby, r.post) }
                    PillButton("Вести", color = Palette.green) {
                        // Navigation to a post carries the post's id; navigation to a place below
                        // does not.
                        openNearby(app, showNearby, message, NavTarget(r.post.lat, r.post.lon, postTitle(r.post), postIcon(r.post), r.post.id))
                    }
                }
            }
            placeRows.forEach { r ->
                NearbyLine("🏛 ${r.poi.name}", "${r.poi.kindLabel} · ${Geo.formatDistance(r.distanceM)}") {
                    PillButton("Детальніше", color = Color(0x55FFFFFF)) { onPoiClicked(onOpenPoi, showNearby, r.poi.id) }
                    PillButton("Вести", color = Palette.green) {
                        openNearby(app, showNearby, message, NavTarget(r.poi.lat, r.poi.lon, r.poi.name, "🏛"))
                    }
                }
            }
        }
    }
}

/**
 * One row: a single-line title and subtitle that take the free width, with the actions at the end.
 */
@Composable
private fun NearbyLine(title: String, subtitle: String, actions: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text(subtitle, color = Color.White.copy(0.7f), fontSize = 12.sp, maxLines = 1)
        }
        actions()
    }
}

/**
 * Delay after entering AR before the user's own saved objects may be offered.
 */
private const val RESTORE_OFFER_DELAY_MS = 8_000L

/**
 * The user's own posts within this many metres count for the restore offer.
 */
private const val RESTORE_RADIUS_M = 120.0

private const val MANUAL_HERE_ACCURACY_M = 8.0

/**
 * Екран, який показується, коли AR ще не готовий:
 *  - камера ще не дозволена;
 *  - ARCore ще встановлюється;
 *  - помилка під час ініціалізації;
 *  - AR-сесія ще запускається.
 *
 * Після відповіді на запит дозволів викликається
 * [ua.norsaro.arspace.MainActivity.ensureArSession].
 */
@Composable
private fun ArUnavailable(
    activity: MainActivity,
    status: ArStatus,
    onHome: () -> Unit,
    onMap: () -> Unit,
    onFriends: () -> Unit,
    onRadar: () -> Unit,
) {
    // The permission result is not inspected; whatever the user answers, the session is requested
    // again.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { _ -> activity.ensureArSession() }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Основний контент по центру + BottomBar знизу.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon3d()
            Spacer(Modifier.height(20.dp))
            // Title and body depend on the status. Failed shows its own message, and any other
            // status reads as starting up.
            val (title, body) = when (status) {
                is ArStatus.NeedsPermission ->
                    "Потрібен доступ до камери" to
                        "AR-простір використовує камеру, щоб розпізнавати об'єкти, сканувати їх у 3D та показувати голограми."
                is ArStatus.Installing ->
                    "Встановлення ARCore" to
                        "Дотримуйтесь інструкцій, щоб встановити «Сервіси Google Play для AR», і поверніться до застосунку."
                is ArStatus.Failed ->
                    "AR недоступний" to status.message
                else ->
                    "Запуск AR…" to "Готуємо камеру та AR-сесію."
            }
            Text(
                text = title,
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = body,
                color = Color.White.copy(alpha = 0.75f),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(20.dp))
            // One request asks for the camera and both location permissions together.
            if (status is ArStatus.NeedsPermission) {
                PillButton(
                    text = "Надати доступ",
                    onClick = {
                        cameraPermissionLauncher.launch(
                            arrayOf(
                                Manifest.permission.CAMERA,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                            ),
                        )
                    },
                )
            } else if (status is ArStatus.Failed || status is ArStatus.Installing) {
                // Retry is offered after a failure or during install; the starting-up state has no
                // retry button.
                PillButton(
                    text = "Спробувати ще раз",
                    onClick = { activity.retryAr() },
                )
            }
            Spacer(Modifier.height(12.dp))
            // The radar button sets preferRadar, which ArScreen turns into radar mode.
            PillButton(
                text = "Режим «Радар» без камери",
                color = Color(0x33FFFFFF),
                onClick = onRadar,
            )
        }
        Box(Modifier.align(Alignment.BottomCenter)) {
            // Here the middle button asks for the session again instead of starting recognition.
            BottomBar(
                isLoggedIn = true, selectedIndex = 1,
                onHome = onHome, onMap = onMap, onScan = { activity.ensureArSession() },
                onBundcheki = onFriends,
                scanLabel = "AR",
            )
        }
    }
}

/** Подбираем ориентир, лучше всего совпавший с позицией и курсом. Радиус поиска —
 *  450 м для архитектурного режима и 220 м иначе; вблизи (до 40 м) допуск по
 *  курсу шире, дальше — строже. */
fun matchLandmark(pos: LatLon?, heading: Float?, architectural: Boolean, places: List<Poi>): Poi? {
    // No position means no match.
    if (pos == null) return null
    val range = if (architectural) 450.0 else 220.0
    // Only LANDMARK places compete. The lowest score wins, and the result is null when none pass
    // the distance and heading tests.
    return places.filter { it.category == PoiCategory.LANDMARK }
        .mapNotNull { p ->
            val dist = Geo.distance(pos, p.latLon)
            if (dist > range) return@mapNotNull null
            // Example with a range of 220 m. A place 100 m away and 20° off the heading gets a 35°
            // tolerance and a score of 100/220 + 20/35 ≈ 1.03. A place 30 m away and 60° off gets
            // a 90° tolerance and a score of 30/220 + 60/90 ≈ 0.80, so the nearer place wins
            // despite the wider angle.
            val headTol = if (dist < 40.0) 90.0 else 35.0
            // With no heading, the angle term is 0, nothing is dropped for direction and only
            // distance counts.
            val hd = heading?.let { abs(Geo.delta(it, Geo.bearing(pos, p.latLon))).toDouble() } ?: 0.0
            if (heading != null && hd > headTol) return@mapNotNull null
            p to (dist / range + hd / headTol)
        }
        .minByOrNull { it.second }
        ?.first
}

/** Стеклянная плашка: подпись, кнопка действия и необязательный крестик закрытия. */
@Composable
private fun GeoChip(
    text: String,
    action: String,
    onClose: (() -> Unit)? = null,
    onAction: () -> Unit,
) {
    // A full-width glass row: text takes the free width, then the green action, then the close
    // cross when onClose is given.
    Row(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .fillMaxWidth()
            .glass(RoundedCornerShape(18.dp))
            .padding(start = 14.dp, top = 8.dp, end = 6.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text, modifier = Modifier.weight(1f),
            color = Color.White, fontSize = 12.sp, lineHeight = 16.sp,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            action,
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(Palette.greenLight)
                .clickable(onClick = onAction)
                .padding(horizontal = 12.dp, vertical = 7.dp),
            color = Color(0xFF052E1F), fontSize = 13.sp, fontWeight = FontWeight.Bold,
        )
        if (onClose != null) {
            Text(
                "✕",
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable(onClick = onClose)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = Color.White.copy(alpha = .7f), fontSize = 16.sp,
            )
        }
    }
}

private fun arLiveStartDrawing(
    ctl: ArController,
    selectedPoiDelegate: MutableState<String?>,
    drawToolDelegate: MutableState<DrawTool>,
    drawColorDelegate: MutableIntState,
    drawWidthDelegate: MutableFloatState,
    drawDistDelegate: MutableFloatState,
    drawBrushDelegate: MutableState<Brush>,
) {

    // Clears the place selection, enters drawing mode and then sends the stored brush, in that
    // order, so the new drawing uses the last settings.
    selectedPoiDelegate.value = null
    ctl.send(ArCommand.BeginDraw)
    ctl.send(
        ArCommand.SetBrush(
            tool = drawToolDelegate.value,
            color = drawColorDelegate.intValue,
            width = drawWidthDelegate.floatValue,
            airDistance = drawDistDelegate.floatValue,
            brush = drawBrushDelegate.value,
        )
    )
}

/**
 * Builds the geometry for saving or publishing, trying drawing, window, scan cloud and model in
 * that order. It returns null when the object has none of these, and the callers then stop.
 */
private fun arLiveShareGeometry(info: ArEvent.ShareInfo): Pair<String, JSONObject>? {
    info.drawing?.let {
        return "drawing" to it.simplified().toGeometry()
    }
    info.window?.let { base ->
        val scale = info.modelScale.coerceIn(0.1f, 10f)
        return "window" to base.copy(
            w = (base.w * scale).coerceIn(0.2f, 6f),
            h = (base.h * scale).coerceIn(0.15f, 4f),
        ).toGeometry()
    }
    info.cloud?.let {
        // Clouds and models share the 0.02–30 scale clamp; yaw is passed through unclamped.
        return "cloud" to it.toGeometry(info.modelScale.coerceIn(0.02f, 30f), info.modelYawDeg)
    }
    info.modelId?.let {
        return "model" to JSONObject()
            .put("v", 1)
            .put("model", it)
            .put("scale", info.modelScale.coerceIn(0.02f, 30f))
            .put("yaw", info.modelYawDeg)
    }
    return null
}

/**
 * The id recorded during this visit wins over the one the event carried.
 */
private fun arLivePostIdOf(
    savedPost: SnapshotStateMap<Long, String>,
    info: ArEvent.ShareInfo,
): String? = savedPost[info.id] ?: info.postId

// Uses the object's own fix first, then the demo city, the manual position and a fresh
// phone fix; the coarse app position is the last resort and is marked approximate.
private fun arLiveGeoOf(
    app: AppState,
    info: ArEvent.ShareInfo,
): GeoPick? {
    // Coordinates carried by the event win, along with the event's own accuracy.
    info.lat?.let { lat ->
        info.lon?.let { lon ->
            return GeoPick(lat, lon, info.geoAccuracy?.toDouble(), approx = false)
        }
    }
    // Demo city: the point is offset from the demo location by the object's bearing and distance,
    // claiming 5 m.
    app.repo.demoCity.value?.let { base ->
        val p = Geo.destination(base.point, info.bearingDeg, info.distanceM)
        return GeoPick(p.lat, p.lon, accuracyM = 5.0, approx = false)
    }
    app.repo.manualHere.value?.let { base ->
        val p = Geo.destination(base.point, info.bearingDeg, info.distanceM)
        // Manual base: a reliable offset keeps 8 m, while an unreliable offset of 12 m claims 20
        // m.
        val err = if (info.reliable) 8.0 else info.distanceM + 8.0
        return GeoPick(p.lat, p.lon, accuracyM = err, approx = false)
    }
    app.location.fresh()?.let { phone ->
        val p = Geo.destination(LatLon(phone.latitude, phone.longitude), info.bearingDeg, info.distanceM)
        // Phone fix: an accuracy of 15 m stays 15 m when the offset is reliable, and becomes 27 m
        // with an unreliable 12 m offset.
        val err = phone.accuracy + if (info.reliable) 0.0 else info.distanceM
        return GeoPick(p.lat, p.lon, accuracyM = err.toDouble(), approx = false)
    }
    // Last resort: the viewer's own position, with no accuracy and flagged approximate. The result
    // is null when even that is missing.
    return app.position.value?.let { GeoPick(it.lat, it.lon, accuracyM = null, approx = true) }
}

/**
 * The wording depends on permission. With precise location allowed, the fix is just not ready yet;
 * otherwise the user is asked to allow precise location.
 */
private fun arLiveApproxNote(app: AppState): String =
    if (app.location.preciseAllowed()) {
        "Збережено на телефоні. GPS ще не визначив місце точно — підійдіть до вікна чи вийдіть надвір, координати уточняться самі"
    } else {
        "Збережено на телефоні, але телефон дає лише приблизне місце (±2 км). Дозвольте точну геолокацію — інакше мітка опиниться в іншому районі"
    }

private fun arLiveSetCaption(
    saveScope: CoroutineScope,
    app: AppState,
    boardPosts: SnapshotStateMap<String, BoardPost>,
    ctl: ArController,
    messageDelegate: MutableState<String?>,
    objId: Long,
    postId: String,
    caption: String,
) {
    // Runs in saveScope, so leaving AR does not cancel it. The updated post replaces the cached
    // one, and SetPostId refreshes the object's title. A blank caption is reported as removed.
    saveScope.launch {
        runCatching { app.board.updateCaption(postId, caption) }
            .onSuccess {
                boardPosts[it.id] = it
                ctl.send(ArCommand.SetPostId(objId, it.id, postTitle(it)))
                messageDelegate.value = if (caption.isBlank()) "Коментар прибрано" else "Коментар збережено ✓"
            }.onFailure {
                messageDelegate.value = it.message ?: "Не вдалося зберегти коментар"
            }
    }
}

// ── Збереження на телефоні ─────────────────────────────────────────
/**
 * Зберегти об'єкт на телефоні. Якщо цей id уже збережено або збереження ще триває —
 * нічого не робить. caption — підпис; якщо його нема, береться відкладений підпис.
 */
internal fun saveOnPhone(
    savingNow: HashSet<Long>,
    pendingCaption: HashMap<Long, String>,
    saveScope: CoroutineScope,
    savedPost: SnapshotStateMap<Long, String>,
    app: AppState,
    message: MutableState<String?>,
    boardPosts: SnapshotStateMap<String, BoardPost>,
    ctl: ArController,
    approxWarned: MutableState<Boolean>,
    info: ArEvent.ShareInfo,
    showConfirm: Boolean,
    caption: String?,
) {
    // Guards against duplicates: an object that already has a post id, or is being saved right
    // now, is left alone.
    if (arLivePostIdOf(savedPost, info) != null || info.id in savingNow) return
    val pick = arLiveGeoOf(app, info)
    // Without any position nothing is saved. The warning appears only for saves the user started.
    if (pick == null) {
        if (showConfirm) setMessage(
            message,
            "Немає геолокації — об'єкт лишиться лише до виходу з AR. Увімкніть геолокацію"
        )
        return
    }
    // An object with no savable geometry returns quietly, before it is marked as in flight.
    val (label, geometry) = arLiveShareGeometry(info) ?: return
    // An explicit caption is used as is, and any pending caption stays to be applied after the
    // save. With no caption, the pending one is removed and used.
    val text = caption ?: pendingCaption.remove(info.id).orEmpty()
    // Marked in flight before the launch, so a second tap in the meantime finds it.
    savingNow += info.id
    saveScope.launch {
        runCatching {
            // The post is stored under the suggested name, with the chosen position, elevation,
            // geometry, accuracy and approximate flag.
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
            if (savedPost[info.id] != null) {
                // Гонка: інше збереження цього object id встигло першим →
                // прибираємо свіжозбережений запис.
                runCatching { app.board.deleteLocal(post.id) }
                return@onSuccess
            }
            // The id is recorded first, so later saves, captions and removals see the post.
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
                arLiveSetCaption(saveScope, app, boardPosts, ctl, message, info.id, post.id, cap)
            }
            // The approximate-place warning appears once per visit and takes the place of the
            // normal confirmation.
            if (pick.approx && !getApproxWarned(approxWarned)) {
                setApproxWarned(approxWarned, true)
                setMessage(message, arLiveApproxNote(app))
            } else if (showConfirm) {
                setMessage(
                    message,
                    "Збережено на телефоні — з'явиться тут наступного разу. " +
                            "Опублікувати можна будь-коли"
                )
            }
        }.onFailure { e ->
            savingNow.remove(info.id)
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
    message: MutableState<String?>,
    approxWarned: MutableState<Boolean>,
    info: ArEvent.ShareInfo,
    caption: String,
) {
    // Already saved: a non-blank caption updates the post, while a blank one only repeats the
    // confirmation.
    val postId = arLivePostIdOf(savedPost, info)
    if (postId != null) {
        if (caption.isNotBlank()) {
            arLiveSetCaption(saveScope, app, boardPosts, ctl, message, info.id, postId, caption)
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
        // A caption typed during a save is queued only when it is not blank.
        if (caption.isNotBlank()) pendingCaption[pinId] = caption
        return
    }
    // Not saved and not saving: starts a save that shows its confirmation.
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

private fun likePost(
    scope: kotlinx.coroutines.CoroutineScope,
    app: ua.norsaro.arspace.AppState,
    boardPosts: SnapshotStateMap<String, BoardPost>,
    messageDelegate: MutableState<String?>,
    p: BoardPost
) {
    // Runs in the composition scope. The name falls back to "Гість" when blank, and the liked flag
    // and count returned by toggleLike replace those in the cached copy.
    scope.launch {
        runCatching {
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
    messageDelegate: MutableState<String?>,
    postId: String,
    objId: Long
) {
    // Runs in saveScope. Only after deletePost succeeds is the post dropped from the cache and its
    // object removed from the scene.
    saveScope.launch {
        runCatching { app.board.deletePost(postId) }
            .onSuccess {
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
    messageDelegate: MutableState<String?>
) {
    // A second tap while recognition is running is ignored, and recognition starts only from
    // explore mode.
    if (getRecognizing(recognizingDelegate)) return
    if (getSt(stDelegate).mode != ArMode.EXPLORE) {
        setMessage(messageDelegate, "Спершу завершіть поточну дію")
        return
    }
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
    // Scene modes are cancelled first, and in scan review Back does nothing. In explore mode, each
    // press closes one thing: the create menu, then the selected object, then the selected place,
    // then clean mode.
    when (getSt(stDelegate).mode) {
        ArMode.PLACING -> ctl.send(ArCommand.CancelPlacing)
        ArMode.DRAW -> ctl.send(ArCommand.CancelDraw)
        ArMode.SCAN_SETUP, ArMode.SCANNING -> ctl.send(ArCommand.ExitScan)
        ArMode.SCAN_REVIEW -> Unit
        ArMode.EXPLORE -> when {
            getCreateOpen(createOpenDelegate) -> setCreateOpen(createOpenDelegate, false)
            selectedObj != null -> ctl.send(ArCommand.Select(null))
            getSelectedPoi(selectedPoiDelegate) != null -> setSelectedPoi(selectedPoiDelegate, null)
            else -> setClean(cleanDelegate, false)
        }
    }
}

private fun onObjectTap(ctl: ArController, selectedPoiDelegate: MutableState<String?>, id: Long) {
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
    // Only media typed "audio" goes to the player, and it closes any open video. Other media, or
    // no media, stops audio and toggles this window's video.
    if (m != null && m.type == "audio") {
        setVideoId(videoIdDelegate, null)
        audio.toggle(id, m.url)
    } else {
        audio.stop()
        setVideoId(videoIdDelegate, if (getVideoId(videoIdDelegate) == id) null else id)
    }
}

private fun onPoiTap(
    poi: Poi,
    ctl: ArController,
    selectedPoiDelegate: MutableState<String?>,
    createOpenDelegate: MutableState<Boolean>
) {
    // Selecting a place closes the create menu and clears the scene selection, so only one card is
    // open.
    setSelectedPoi(selectedPoiDelegate, poi.id)
    setCreateOpen(createOpenDelegate, false)
    ctl.send(ArCommand.Select(null))
}

private fun onMarkerTap(ctl: ArController, m: ScreenMarker, selectedPoiDelegate: MutableState<String?>) {
    // Selecting a marker clears the place selection, so the object's panel is the card that shows.
    setSelectedPoi(selectedPoiDelegate, null)
    ctl.send(ArCommand.Select(m.id))
}

/** `onTorch` повертає, чи вдалося перемкнути ліхтарик. */
private fun onTorchToggle(
    onTorch: (Boolean) -> Boolean,
    torchOnDelegate: MutableState<Boolean>,
    messageDelegate: MutableState<String?>
) {
    // The stored state flips only when onTorch reports success. Otherwise it stays as it was, and
    // the user is told the torch is unavailable.
    val want = !getTorchOn(torchOnDelegate)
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

/**
 * Reached only through onDeletePost, which exists only for published objects, so pid is non-null
 * here.
 */
private fun confirmDeletePost(
    pid: String?, selectedObj: ObjInfo, saveScope: CoroutineScope,
    app: AppState, boardPosts: androidx.compose.runtime.snapshots.SnapshotStateMap<String, BoardPost>,
    ctl: ArController, message: androidx.compose.runtime.MutableState<String?>,
) { deletePost(saveScope, app, boardPosts, ctl, message, pid!!, selectedObj.id) }

private fun sendShareUpdate(ctl: ArController, selectedObj: ObjInfo) {
    // Asks the scene to share the object again with the UPDATE purpose.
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
    // Hiding is stored in the repo by author id. Only the selected object leaves the scene now;
    // later refreshes filter the author's posts through repo.allowed.
    app.repo.hideAuthor(selPost.authorId, selPost.authorName)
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
    // Only posts whose id starts with "phone:" are deleted from the phone after removal; any other
    // pid, or none, just removes the object from the scene.
    if (pid != null && pid.startsWith("phone:")) {
        // Runs after Remove has been sent, so the phone copy is deleted after the object leaves the
        // scene.
        saveScope.launch { deleteLocalPost(boardPosts, pid, app) }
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
    // Stores the slider value and sends the matching progress and opacity.
    year.floatValue = value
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
    showTools.value = false
    ctl.send(ArCommand.BeginScanSetup)
}

private fun placeScanned(
    showTools: androidx.compose.runtime.MutableState<Boolean>,
    scope: CoroutineScope, ctl: ArController, app: AppState,
    message: androidx.compose.runtime.MutableState<String?>, meta: ScanMeta,
) {
    showTools.value = false
    placeScan(scope, ctl, app, message, meta.id, meta.name)
}

private fun pickPhoto(
    photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, *>,
    showTools: androidx.compose.runtime.MutableState<Boolean>,
) {
    showTools.value = false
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
    bonusQueue: SnapshotStateList<BonusEvent>, name: String,
) {
    pendingCloud.value = null
    saveScope.launch {
        saveAndPlaceScan(app, name, cloud, ctl, pendingCloud, message, bonusQueue)
    }
}

private fun exitScan(
    ctl: ArController,
    pendingCloud: MutableState<ua.norsaro.arspace.scan.ScanCloud?>,
) {
    pendingCloud.value = null
    ctl.send(ArCommand.ExitScan)
}

private fun resumeScan(
    ctl: ArController,
    pendingCloud: MutableState<ua.norsaro.arspace.scan.ScanCloud?>,
) {
    pendingCloud.value = null
    ctl.send(ArCommand.ResumeScanning)
}

private fun stampText(
    ctl: ArController, showTextStamp: MutableState<Boolean>,
    message: MutableState<String?>, text: String, size: Float, surface: Boolean,
) {
    showTextStamp.value = false
    val shape = ua.norsaro.arspace.ar.Glyphs.text(text)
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
    windowDialog: MutableState<Pair<Long?, ua.norsaro.arspace.ar.WindowSpec?>?>,
) {
    windowDialog.value = null
    photoPicker.launch(
        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

/** Place a new window, or apply an edit to an existing one, re-sharing it
 *  if it already has a post. */
private fun placeOrUpdateWindow(
    editId: Long?, ctl: ArController,
    windowDialog: MutableState<Pair<Long?, ua.norsaro.arspace.ar.WindowSpec?>?>,
    st: State<ArUiState>, spec: ua.norsaro.arspace.ar.WindowSpec,
) {
    windowDialog.value = null
    // An edited window is shared again only when its scene object carries a post id. A new window
    // is placed with the given spec.
    if (editId != null) {
        ctl.send(ArCommand.UpdateWindow(editId, spec))
        val info = st.value.objects.find { it.id == editId }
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
    savedPost: SnapshotStateMap<Long, String>, saveScope: CoroutineScope,
    app: AppState,
    boardPosts: SnapshotStateMap<String, BoardPost>, ctl: ArController,
    message: MutableState<String?>,
    approxWarned: MutableState<Boolean>, caption: String,
) {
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
    savedPost: SnapshotStateMap<Long, String>,
    boardPosts: SnapshotStateMap<String, BoardPost>,
    ctl: ArController,
    approxWarned: MutableState<Boolean>, name: String, caption: String,
    visibility: MarkVisibility,
) {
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
    captionFor: MutableState<Long?>, saveScope: CoroutineScope, app: AppState,
    boardPosts: SnapshotStateMap<String, BoardPost>, message: MutableState<String?>,
    text: String,
) {
    captionFor.value = null
    if (pid != null) {
        arLiveSetCaption(saveScope, app, boardPosts, ctl, message, objId, pid, text)
    } else {
        // The object has no post yet: remember the caption and let the
        // autosave deliver it with the upload.
        pendingCaption[objId] = text
        // The caption stays queued until a save of this object takes it out of pendingCaption.
        ctl.send(ArCommand.Share(objId, SharePurpose.AUTOSAVE))
    }
}

/** Show a post's place on the map. */
private fun showOnMap(
    app: AppState, p: BoardPost, onMap: () -> Unit,
    nightPost: MutableState<BoardPost?>,
) {
    nightPost.value = null
    // The post is handed over through app.placeOnMap before the map opens.
    app.placeOnMap.value = p
    onMap()
}

/** Navigate to a post's place. */
private fun navigateToPost(
    app: AppState, p: BoardPost,
    nightPost: MutableState<BoardPost?>,
    message: MutableState<String?>,
) {
    nightPost.value = null
    app.navTarget.value = NavTarget(
        p.lat,
        p.lon,
        postTitle(p),
        postIcon(p),
        p.id,
    )
    message.value = "Ведемо до «${postTitle(p)}» — ідіть за стрілками"
}

/** Keep the post's comment count in step with the comments sheet. */
private fun setPostCount(boardPosts: SnapshotStateMap<String, BoardPost>, p: BoardPost, n: Int) {
    // Only a cached post is updated; an uncached post is not added.
    boardPosts[p.id]?.let { boardPosts[p.id] = it.copy(comments = n) }
}

/** Submit a moderation report for the open post from the comments sheet. */
private fun reportPost(
    scope: CoroutineScope, reportFor: MutableState<BoardPost?>,
    app: AppState, p: BoardPost,
    message: MutableState<String?>, reason: String,
) {
    reportFor.value = null
    // The dialog closes first. The four-argument reportPost does the sending in the composition
    // scope.
    scope.launch { reportPost(app, p, reason, message) }
}

/** Save a mood reaction for the POI; if sharing is requested, share it too. */
private fun saveMood(
    poiId: String?, bonusQueue: SnapshotStateList<BonusEvent>,
    app: AppState, poi: Poi?, scope: CoroutineScope,
    showMood: MutableState<Boolean>,
    message: MutableState<String?>, emoji: String, text: String,
    share: MarkVisibility?,
) {
    showMood.value = false
    // The mood is stored at once and its bonus queued. Sharing, when asked for, runs afterwards,
    // and the thanks message shows before it finishes.
    if (poiId != null) bonusQueue.add(app.repo.addMood(poiId, emoji, text))
    message.value = "Дякуємо! Ваш настрій збережено"
    if (share != null && poi != null) {
        scope.launch {
            shareMark(
                app,
                poi,
                emoji,
                text,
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
    showNearby.value = false
    app.navTarget.value = target
    message.value = "Ведемо до «${target.title}» — ідіть за стрілками"
}

// Dialog for a mood at a place: emoji, short note and, when sharing is allowed, the mark's
// visibility; onSend gets the emoji, the note and the visibility (null when not shared).
@Composable
fun MoodDialog(
    poiName: String,
    canShare: Boolean,
    publicEnabled: Boolean,
    onDismiss: () -> Unit,
    onSend: (String, String, MarkVisibility?) -> Unit,
) {
    // Defaults are the first emoji, an empty note, no sharing and FRIENDS visibility. They reset
    // each time the dialog leaves and re-enters the composition.
    val emojis = listOf("😍", "🤩", "🙂", "😌", "🤔", "😢")
    val emoji = remember { mutableStateOf(emojis.first()) }
    val text = remember { mutableStateOf("") }
    val share = remember { mutableStateOf(false) }
    val visibility = remember { mutableStateOf(MarkVisibility.FRIENDS) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { sendMood(onSend, canShare, emoji, text, share, visibility) }) { Text("Надіслати") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Скасувати") } },
        title = { Text("Ваш настрій", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) },
        text = { MoodDialogBody(poiName, canShare, publicEnabled, emojis, emoji, text, share, visibility) },
    )
}

// Body of the mood dialog: a place question, an emoji picker, a short note
// and, when sharing is allowed, the controls for showing the mood as a mark.
@Composable
private fun MoodDialogBody(
    poiName: String,
    canShare: Boolean,
    publicEnabled: Boolean,
    emojis: List<String>,
    emoji: MutableState<String>,
    text: MutableState<String>,
    share: MutableState<Boolean>,
    visibility: MutableState<MarkVisibility>,
) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text("Як вам $poiName?", fontSize = 14.sp)
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            emojis.forEach { e ->
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(if (e == emoji.value) Palette.blueSoft else Color.Transparent)
                        .clickable { emoji.value = e },
                    contentAlignment = Alignment.Center,
                ) { Text(e, fontSize = 22.sp) }
            }
        }
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = text.value,
            // The note is capped at 140 characters
            onValueChange = { text.value = it.take(140) },
            label = { Text("Коротка нотатка (необов ’язково)") },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        )
        // Sharing controls appear only when the caller allows them. The visibility choice and the
        // rules note show once the box is ticked.
        if (canShare) {
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = share.value, onCheckedChange = { share.value = it })
                Text("Показати як мітку", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
            if (share.value) {
                VisibilitySelector(value = visibility.value, publicEnabled = publicEnabled, onChange = { visibility.value = it })
                Spacer(Modifier.height(8.dp))
                RulesNote()
            }
        }
    }
}

/* ══════════════════════════════════════════════════════════════════════
   3D ICON
   ══════════════════════════════════════════════════════════════════════ */

@Composable
private fun Icon3d() {
    // A rounded glass tile with the AR icon, shown above the waiting text.
    Box(
        Modifier
            .size(84.dp)
            .clip(RoundedCornerShape(24.dp))
            .glass(RoundedCornerShape(24.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Outlined.ViewInAr,
            contentDescription = null,
            tint = Palette.holo,
            modifier = Modifier.size(44.dp),
        )
    }
}

/* ══════════════════════════════════════════════════════════════════════
   AR GL SURFACE — hosts the GLSurfaceView inside the Compose tree
   ══════════════════════════════════════════════════════════════════════ */

@Composable
private fun ArGlSurface(
    ctl: ArController,
    session: Session,
    onError: (String) -> Unit,
) {
    val ctx = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Створюємо GLSurfaceView ОДИН раз per screen.
    val glView = remember {
        // Created once per ArLive and kept across recompositions; AndroidView only hosts it.
        GLSurfaceView(ctx).apply {
            // Asks GLSurfaceView to keep the GL context across pause, so the renderer's resources
            // can survive a pause when the device allows it.
            preserveEGLContextOnPause = true
            setEGLContextClientVersion(2)
            // An OpenGL ES 2 context with 8-bit RGBA, a 16-bit depth buffer and no stencil.
            setEGLConfigChooser(8, 8, 8, 8, 16, 0)
            setRenderer(ctl.renderer)
            // Renders every frame rather than only on request.
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY.toInt()
            setWillNotDraw(false)
        }
    }

    // Keyed on the lifecycle and the session, so a new session gets a fresh observer and a fresh
    // resumed flag.
    DisposableEffect(lifecycle, session) {
        // resumed makes resume and pause idempotent: a repeated ON_RESUME or ON_PAUSE in the same
        // state does nothing.
        val resumed = Ref.BooleanRef()
        val obs = LifecycleEventObserver { _, ev ->
            when (ev) {
                // Adding the observer replays events up to the current state, so entering while
                // already resumed resumes at once. The session resumes before the GL view, and the
                // flag is set only after both succeed. After a failure it stays false, and the
                // next ON_RESUME tries again.
                Lifecycle.Event.ON_RESUME -> if (!resumed.element) {
                    try {
                        session.resume()
                        glView.onResume()
                        resumed.element = true
                        // SessionResumed goes out only after a successful resume.
                        ctl.send(ArCommand.SessionResumed)
                    } catch (e: CameraNotAvailableException) {
                        onError("Камера зайнята іншим застосунком")
                    } catch (e: Exception) {
                        onError("Не вдалося запустити камеру: ${e.message}")
                    }
                }
                Lifecycle.Event.ON_PAUSE -> pauseArGlSurface(resumed, glView, ctl, session)
                else -> {}
            }
        }
        lifecycle.addObserver(obs)
        // The effect's dispose result is built from the lifecycle, the observer, the flag, the
        // view, the controller and the session.
        ArGlSurfaceDisposable(lifecycle, obs, resumed, glView, ctl, session)
    }

    // The factory returns the remembered view, so recomposition never builds a second surface.
    AndroidView(
        factory = { glView },
        modifier = Modifier.fillMaxSize(),
    )
}

/** Pauses a resumed GL view and session; glassesOut is released BEFORE session.pause(). */
internal fun pauseArGlSurface(resumed: Ref.BooleanRef, glView: GLSurfaceView, ctl: ArController, session: Session) {
    // Does nothing unless resumed. It pauses the GL view, releases the glasses output and then
    // pauses the session, and clears the flag last.
    if (!resumed.element) return
    glView.onPause()
    ctl.glassesOut.releaseNow()
    session.pause()
    resumed.element = false
}

// Read and write helpers for the state holders used by the AR screen.

private fun getSt(stDelegate: State<ArUiState>): ArUiState = stDelegate.value

private fun getPitch(pitchDelegate: State<Float?>): Float? = pitchDelegate.value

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

internal fun getPosition(positionDelegate: State<LatLon?>): LatLon? = positionDelegate.value

internal fun getCompass(compassDelegate: State<Float?>): Float? = compassDelegate.value

private fun getDiscovered(discoveredDelegate: State<Set<String>>): Set<String> = discoveredDelegate.value

private fun getScans(scansDelegate: State<List<ScanMeta>>): List<ScanMeta> = scansDelegate.value

private fun getPending(pendingDelegate: State<ArIntent?>): ArIntent? = pendingDelegate.value

private fun getNearby(nearbyDelegate: State<List<Poi>>): List<Poi> = nearbyDelegate.value

private fun getHasAccount(hasAccountDelegate: State<Boolean>): Boolean = hasAccountDelegate.value

private fun getProfile(profileDelegate: State<Profile?>): Profile? = profileDelegate.value

private fun getSelectedPoi(selectedPoiDelegate: MutableState<String?>): String? = selectedPoiDelegate.value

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

private fun getYear(yearDelegate: MutableFloatState): Float = yearDelegate.floatValue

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

private fun getDrawColor(drawColorDelegate: MutableIntState): Int = drawColorDelegate.intValue

private fun setDrawColor(drawColorDelegate: MutableIntState, value: Int) {
	drawColorDelegate.intValue = value
}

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

private fun getWindowDialog(windowDialogDelegate: MutableState<Pair<Long?, WindowSpec?>?>): Pair<Long?, WindowSpec?>? =
	windowDialogDelegate.value

private fun setWindowDialog(windowDialogDelegate: MutableState<Pair<Long?, WindowSpec?>?>, value: Pair<Long?, WindowSpec?>?) {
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

private fun getTipsDone(tipsDoneDelegate: State<Boolean>): Boolean = tipsDoneDelegate.value

private fun getTipsStep(tipsStepDelegate: MutableIntState): Int = tipsStepDelegate.intValue

private fun setTipsStep(tipsStepDelegate: MutableIntState, value: Int) {
	tipsStepDelegate.intValue = value
}

private fun getNavTarget(navTargetDelegate: State<NavTarget?>): NavTarget? = navTargetDelegate.value

private fun placeModel(
    scope: CoroutineScope, holoCache: SnapshotStateMap<String, HoloModel>, ctl: ArController, model: HistoricModel,
) = scope.launch {
    // The hologram for a style is built on Dispatchers.Default the first time and taken from
    // holoCache after that. The Historic place item is sent once it is ready.
    val holo = holoCache.getOrPut(model.styleId) { withContext(Dispatchers.Default) { historicHolo(model.styleId) } }
    ctl.send(ArCommand.Place(PlaceItem.Historic(model, holo)))
}

/** Look up a historic model by id and place it. */
private fun placeHistoric(
    scope: CoroutineScope, holoCache: SnapshotStateMap<String, HoloModel>, ctl: ArController, id: String,
) {
    // An unknown id places nothing.
    val m = HistoricModels.get(id) ?: return
    placeModel(scope, holoCache, ctl, m)
}

/** Place the hologram matched to this POI, or report that there is none. */
private fun placeHologramFor(
    message: MutableState<String?>, scope: CoroutineScope, holoCache: SnapshotStateMap<String, HoloModel>,
    ctl: ArController, poi: Poi,
) {
    // Places without a matching model get a message instead of a hologram.
    val model = HistoricModels.specFor(poi)
    if (model == null) {
        message.value = "Для цього місця немає голограми"
        return
    }
    placeModel(scope, holoCache, ctl, model)
}

/** Load a scan item off the main thread and place it. */
private fun placeScan(
    scope: CoroutineScope, ctl: ArController, app: AppState, message: MutableState<String?>,
    postId: String, title: String,
) = scope.launch {
    // The scan is loaded on the IO dispatcher. A null result is reported as a scan that could not
    // be opened.
    val item = withContext(Dispatchers.IO) { scanPlaceItem(app, postId, title) }
    if (item != null) ctl.send(ArCommand.Place(item)) else message.value = "Не вдалося відкрити скан"
}

/** Load a library item's hologram and queue it for placement. */
private fun placeLibrary(
    scope: CoroutineScope, ctl: ArController, message: MutableState<String?>, item: LibItem,
) = scope.launch {
    // A library item without a hologram is skipped with no message. Otherwise the model is sent
    // for placement, and the user is told to tap a surface.
    val holo = withContext(Dispatchers.Default) { libraryHolo(item) }
    if (holo != null) {
        ctl.send(ArCommand.Place(PlaceItem.Model(item, holo)))
        message.value = "Торкніться поверхні, щоб поставити «${item.title}»"
    }
}

/**
 * Remove the current surprise's objects and delete their local board entries
 * (post ids prefixed "phone:").
 */
private fun clearSurprise(
    scope: CoroutineScope,
    app: AppState,
    savedPost: SnapshotStateMap<Long, String>,
    surpriseIds: SnapshotStateList<Long>,
    boardPosts: SnapshotStateMap<String, BoardPost>,
    ctl: ArController,
    st: State<ArUiState>,
) {
    // The ids are copied and the list is cleared first, so the removal below works on a fixed set.
    val ids = surpriseIds.toList()
    surpriseIds.clear()
    ids.forEach { id ->
        val post = st.value.objects.firstOrNull { it.id == id }?.postId ?: savedPost[id]
        ctl.send(ArCommand.Remove(id))
        // Only phone-only drafts are deleted locally; published posts stay, and only their objects
        // leave the scene.
        if (post?.startsWith("phone:") == true) {
            scope.launch {
                runCatching { app.board.deleteLocal(post) }
                boardPosts.remove(post)
            }
        }
    }
}

private fun surprise(
    app: AppState,
    scope: CoroutineScope,
    selectedPoi: MutableState<String?>,
    surpriseIds: SnapshotStateList<Long>,
    savedPost: SnapshotStateMap<Long, String>,
    ctl: ArController,
    saveScope: CoroutineScope,
    st: State<ArUiState>,
    boardPosts: SnapshotStateMap<String, BoardPost>,
    message: MutableState<String?>,
    opts: SurpriseOptions = app.repo.surprise.value,
    reroll: Boolean = false,
) {
    // Clears the place selection before scattering.
    selectedPoi.value = null
    // Re-roll replaces the previous set: clear the old objects and their local board entries first.
    if (reroll) clearSurprise(saveScope, app, savedPost, surpriseIds, boardPosts, ctl, st)
    // The chosen options are stored as the new default, and the sheet opens with them next time.
    app.repo.setSurprise(opts)
    scope.launch {
        // Models are chosen on Dispatchers.Default. An empty pick reports an empty category;
        // otherwise the models are scattered with the chosen placement and size factor.
        val all = withContext(Dispatchers.Default) { surpriseModels(opts) }
        if (all.isEmpty()) message.value = "У цій категорії поки немає об'єктів"
        else ctl.send(ArCommand.Scatter(all, opts.where, opts.size.k))
    }
}

/** Set an object's animation and report it; saved objects also share the update. */
private fun setAlive(
    ctl: ArController,
    animNote: MutableState<String?>,
    message: MutableState<String?>,
    id: Long, postId: String?, anim: Anim,
) {
    // The animation is applied right away. Its display name comes from ALIVE_MODES and is empty
    // when the mode is not listed.
    ctl.send(ArCommand.SetAnim(id, anim))
    val name = ALIVE_MODES.firstOrNull { it.first == anim }?.second.orEmpty()
    if (postId != null) {
        // Already saved: note the change and share the update.
        animNote.value = if (anim == Anim.NONE) "Рух вимкнено — збережено ✓"
        else "«$name» — рух збережено ✓"
        ctl.send(ArCommand.Share(id, SharePurpose.UPDATE))
    } else {
        // Unsaved objects get a plain message and no share.
        message.value = if (anim == Anim.NONE) "Рух вимкнено"
        else "Оживло: «$name». Збережеться разом з об'єктом"
    }
}

private fun publishShared(
    app: AppState,
    saveScope: CoroutineScope,
    message: MutableState<String?>,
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
    // With no position at all, nothing is published.
    val pick = arLiveGeoOf(app, info) ?: run {
        message.value = "Увімкніть геолокацію, щоб залишити допис у цьому місці"; return
    }
    // An approximate place is not published here. The object is kept on the phone instead, and the
    // explanation below is set straight after.
    if (pick.approx) {
        keepOnPhone(savingNow, pendingCaption, savedPost, saveScope, app, boardPosts, ctl, message, approxWarned, info, caption)
        message.value =
            if (!app.location.preciseAllowed()) arLiveApproxNote(app)
            else "Місце ще не визначено точно (немає свіжого GPS або дозволено лише приблизне місце). Збережено на телефоні — опублікувати можна, щойно GPS уточниться"
        return
    }
    // Objects without geometry cannot be published.
    val geometry = arLiveShareGeometry(info) ?: run {
        message.value = "Цей об'єкт не можна опублікувати"; return
    }
    val (kind, geo) = geometry

    saveScope.launch {
        runCatching {
            app.board.publish(
                name, caption, visibility,
                pick.lat, pick.lon, info.elev,
                kind, geo,
            )
        }.onSuccess { res ->
            val oldId = arLivePostIdOf(savedPost, info)
            // The previous id is read after publish returns. The new id then replaces it in
            // savedPost, and the post goes into the cache.
            savedPost[info.id] = res.post.id
            boardPosts[res.post.id] = res.post
            // On this path the fix is never approximate, so the exact coordinates and accuracy go
            // to the scene.
            ctl.send(ArCommand.SetPostId(info.id, res.post.id, postTitle(res.post), LatLon(pick.lat, pick.lon), pick.accuracyM))
            // Після публікації чернетка на телефоні (phone:…) більше не потрібна.
            if (oldId != null && oldId != res.post.id && oldId.startsWith("phone:")) {
                // A failed local delete is ignored, and the draft still leaves the cache.
                runCatching { app.board.deleteLocal(oldId) }
                boardPosts.remove(oldId)
            }
            // Shows the message returned by the publish call.
            message.value = res.message
        }.onFailure { e ->
            message.value = e.message ?: "Не вдалося опублікувати"
            // Не вдалося опублікувати — не втрачаємо введене: зберігаємо як чернетку на телефоні.
            keepOnPhone(savingNow, pendingCaption, savedPost, saveScope, app, boardPosts, ctl, message, approxWarned, info, caption)
        }
    }
}

/**
 * "Перезаписати" місце: якщо пост уже є — оновлюємо його координати/геометрію через Board.update
 * (id стабільний), інакше зберігаємо об'єкт на телефоні як новий.
 */
internal fun updatePlace(saveScope: kotlinx.coroutines.CoroutineScope, savedPost: SnapshotStateMap<Long, String>, savingNow: HashSet<Long>, pendingCaption: HashMap<Long, String>, app: AppState, message: MutableState<String?>, boardPosts: SnapshotStateMap<String, BoardPost>, ctl: ArController, approxWarned: MutableState<Boolean>, animNote: MutableState<String?>, info: ArEvent.ShareInfo, quiet: Boolean) {
    val pid = arLivePostIdOf(savedPost, info)
    if (pid == null) {                                                  // поста ще немає → звичайне збереження
        saveOnPhone(savingNow, pendingCaption, saveScope, savedPost, app, message, boardPosts, ctl, approxWarned, info, !quiet, null)
        return
    }
    val pick = arLiveGeoOf(app, info)
    // Without a position, the place is not updated.
    if (pick == null) { setMessage(message, "Немає геолокації — не вдалося зберегти місце"); return }
    // An object without geometry returns quietly.
    val (_, obj) = arLiveShareGeometry(info) ?: return
    saveScope.launch {
        // The post keeps its id, while its position, elevation, geometry, accuracy and flags are
        // replaced.
        runCatching { app.board.update(pid, pick.lat, pick.lon, info.elev, obj,
            accuracyM = pick.accuracyM?.toFloat(), approx = pick.approx, manual = info.manualGeo) }
            .onSuccess { post ->
                boardPosts[post.id] = post
                // Approximate fixes update the stored post but are not sent to the scene.
                if (!pick.approx) ctl.send(ArCommand.SetPostId(info.id, post.id, postTitle(post),
                    LatLon(pick.lat, pick.lon), pick.accuracyM))
                // The animation note is used up on success as well as on failure.
                val anim = getAnimNote(animNote)
                setAnimNote(animNote, null)
                // quiet=false → повідомлення показуємо завжди; quiet=true → лише коли є нотатка
                // анімації або місце приблизне (approx треба пояснити).
                if (!quiet || anim != null || pick.approx) {
                    // Example: quiet, with no note and an exact fix, shows nothing. Not quiet,
                    // with an event that carries lat, shows "Місце збережено ✓" and the label for
                    // the event's accuracy.
                    val note = anim ?: if (pick.approx) arLiveApproxNote(app) else
                        if (info.lat != null) "Місце збережено ✓ (точність ${GeoFusion.label(info.geoAccuracy?.toDouble())})"
                        else "Місце збережено (GPS ${GeoFusion.label(pick.accuracyM)}) — точніше збережемо автоматично"
                    setMessage(message, note)
                }
            }
            .onFailure { setAnimNote(animNote, null); setMessage(message, it.message ?: "Не вдалося зберегти місце") }
    }
}

/**
 * Скоригувати координати збереженого місця за ShareInfo.
 * Якщо рефайн спрацював — оновлюємо пост у boardPosts; помилки ігноруємо.
 */
internal fun refinePlace(saveScope: kotlinx.coroutines.CoroutineScope, savedPost: SnapshotStateMap<Long, String>, app: AppState, boardPosts: SnapshotStateMap<String, BoardPost>, info: ArEvent.ShareInfo) {
    val pid = arLivePostIdOf(savedPost, info) ?: return                        // ще не збережено — нічого рефайнити
    // Refining needs the event's own coordinates; without them nothing changes.
    val lat = info.lat ?: return; val lon = info.lon ?: return
    saveScope.launch {
        // Geometry is passed as null, and the fix is marked exact with the event's accuracy.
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
    val info = getSt(st).objects.find { it.id == objId }
    // Шукаємо пост у порядку: ObjInfo.postId → savedPost map → не знайдено.
    val pid = info?.postId ?: savedPost[objId]
    val post = pid?.let { boardPosts[it] }
    // Without a cached post, the user is asked to wait and a save is requested. A tap after that
    // save lands opens the map.
    if (post == null) {
        setMessage(message, "Зачекайте секунду — зберігаємо об'єкт, потім поставте його на мапі")
        ctl.send(ArCommand.Share(objId, SharePurpose.AUTOSAVE))   // підстрахуємо збереження
        return
    }
    // The selection is cleared before the map opens.
    ctl.send(ArCommand.Select(null))
    app.placeOnMap.value = post
    onMap()
}

/** Вибране фото → 3D-об'єкт; перетворення виконується в корутині. */
private fun onPhotoPicked(
    scope: kotlinx.coroutines.CoroutineScope, message: MutableState<String?>, ctl: ArController, context: Context,
    app: AppState, bonusQueue: SnapshotStateList<BonusEvent>,
    uri: Uri?,
) {
    // A null uri means nothing was picked.
    if (uri == null) return
    setMessage(message, "Перетворюємо зображення на 3D…")
    scope.launch { importPhoto(ctl, context, uri, app, message, bonusQueue) }
}

/** Кнопки бічної панелі: меню «Створити», коли воно відкрите, інакше основні дії. */
@Composable
private fun ArLiveRailItems(
    ctl: ArController, nearCount: Int, app: AppState,
    createOpen: MutableState<Boolean>, selectedPoi: MutableState<String?>, drawTool: MutableState<DrawTool>,
    drawColor: MutableIntState, drawWidth: MutableFloatState, drawDist: MutableFloatState, drawBrush: MutableState<Brush>,
    windowDialog: MutableState<Pair<Long?, WindowSpec?>?>,
    showTools: MutableState<Boolean>, showSurprise: MutableState<Boolean>,
    lastLandmark: MutableState<String?>, showMood: MutableState<Boolean>,
    st: State<ArUiState>, showHub: MutableState<Boolean>, showGlasses: MutableState<Boolean>,
    showNearby: MutableState<Boolean>, clean: MutableState<Boolean>, message: MutableState<String?>,
) {
    // The rail shows either the create menu or the main actions. Each create item closes the menu
    // before it acts.
    if (createOpen.value) {
        RailItem(Icons.Rounded.Close, "Закрити", selected = true) { createOpen.value = false }
        RailItem(Icons.Rounded.Brush, "Малювати", Color(0xFFFF7AC6)) {
            createOpen.value = false
            arLiveStartDrawing(ctl, selectedPoi, drawTool, drawColor, drawWidth, drawDist, drawBrush)
        }
        RailItem(Icons.Outlined.PermMedia, "Фото · відео · музика", Color(0xFFFFE600)) {
            createOpen.value = false; windowDialog.value = null to null
        }
        RailItem(Icons.Outlined.ViewInAr, "3D-об'єкти", Palette.holo) {
            createOpen.value = false; showTools.value = true
        }
        RailItem(Icons.Rounded.Casino, "Сюрприз", Palette.greenLight) {
            createOpen.value = false; showSurprise.value = true
        }
        // Mood appears only once a last landmark is set.
        if (lastLandmark.value != null) RailItem(Icons.Outlined.EmojiEmotions, "Настрій", Palette.gold) {
            createOpen.value = false; showMood.value = true
        }
    } else {
        RailItem(Icons.Rounded.Add, "Створити", Color(0xFFFF7AC6)) {
            createOpen.value = true; selectedPoi.value = null
        }
        // The metaverse item shows as selected while any VR theme, repaint theme or effect is on.
        val metaOn = st.value.vrTheme != null || st.value.repaintTheme != null || st.value.effect != null
        RailItem(Icons.Outlined.Public, "Метавсесвіт", Color(0xFF9D8CFF), selected = metaOn) { showHub.value = true }
        RailItem(Icons.Outlined.Vrpano, "Окуляри", Color(0xFF7FB2FF), selected = st.value.glasses || st.value.cardboard) { showGlasses.value = true }
        RailDivider()
        RailItem(Icons.Outlined.PinDrop, "Поруч", Palette.greenLight, badge = nearCount) { showNearby.value = true }
        // Radar flips the stored preference. ArScreen then leaves AR, and the AR effect's dispose
        // step releases the session.
        RailItem(Icons.Rounded.Explore, "Радар") { app.repo.setPreferRadar(true) }
        // Clean mode also clears the place selection and tells the user how to get back.
        RailItem(Icons.Outlined.VisibilityOff, "Чисто") {
            clean.value = true; selectedPoi.value = null
            message.value = "Чистий екран — лише камера й AR. Кнопка 👁 угорі повертає інтерфейс"
        }
    }
}

/** Кнопка порівняння з минулим: вмикає або вимикає шкалу часу для вибраного об'єкта. */
@Composable
private fun ArLiveTimelineButton(
    selectedHistoric: HistoricModel,
    ctl: ArController,
    selectedObj: ObjInfo,
    compare: MutableState<Boolean>,
    year: MutableFloatState,
) {
    PillButton(
        if (compare.value) "Сховати шкалу" else "Порівняти зараз",
        icon = Icons.Outlined.History,
        onClick = {
            compare.value = !compare.value
            if (compare.value) {
                // Turning the timeline on jumps to endYear, where progress is 1 and opacity 1.
                // Turning it off clears the timeline on the object.
                year.value = selectedHistoric.endYear.toFloat()
                val (first, second) = timelineValues(selectedHistoric, year.value)
                ctl.send(ArCommand.SetTimeline(selectedObj.id, first, second))
            } else ctl.send(ArCommand.ClearTimeline(selectedObj.id))
        },
    )
}

/**
 * Slider year → (build progress, opacity) of a historic model: the building grows from startYear
 * to endYear; before it starts only a faint outline shows.
 */
internal fun timelineValues(model: HistoricModel, year: Float): Pair<Float, Float> {
    // span is at least 1, so equal start and end years never divide by zero. Example: start 1900,
    // end 1950 and year 1925 give progress 0.5 and opacity 0.625. Year 1890 gives 0 and 0.25, and
    // year 1960 gives 1 and 1.
    val span = (model.endYear - model.startYear).coerceAtLeast(1)
    val progress = ((year - model.startYear) / span).coerceIn(0f, 1f)
    return progress to (0.25f + 0.75f * progress)
}

private fun removeSelected(ctl: ArController, selectedObj: ObjInfo) {
    ctl.send(ArCommand.Remove(selectedObj.id))
}

private fun removeSelectedFromList(ctl: ArController, selectedObj: ObjInfo) {
    ctl.send(ArCommand.Remove(selectedObj.id))
}

// Action buttons for the selected POI. The second row is shown only when the POI
// has a hologram or is the last visited landmark.
@Composable
private fun PoiActions(
    poi: Poi,
    onOpenPoi: (String) -> Unit,
    app: AppState,
    selectedPoi: MutableState<String?>,
    message: MutableState<String?>,
    lastLandmark: MutableState<String?>,
    scope: CoroutineScope,
    ctl: ArController,
    holoCache: SnapshotStateMap<String, HoloModel>,
    showMood: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            PillButton("Детальніше") { onOpenPoi(poi.id) }
            // Navigation sets the app-level target, closes the place card and tells the user to
            // follow the arrows.
            PillButton("Вести", icon = Icons.Rounded.Navigation, color = Palette.green) {
                app.navTarget.value = NavTarget(poi.lat, poi.lon, poi.name, "🏛")
                selectedPoi.value = null
                message.value = "Ведемо до «${poi.name}» — ідіть за стрілками"
            }
        }
        if (poi.hasHologram || poi.id == lastLandmark.value) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                if (poi.hasHologram) {
                    // Goes through the same path as the hologram intent, including the message
                    // when no model matches.
                    PillButton("Голограма", icon = Icons.Outlined.History, color = Color(0x55FFFFFF)) {
                        placeHologramFor(message, scope, holoCache, ctl, poi)
                    }
                }
                if (poi.id == lastLandmark.value) {
                    PillButton("Настрій", icon = Icons.Rounded.Add, color = Color(0x55FFFFFF)) { showMood.value = true }
                }
            }
        }
    }
}

private fun shareSelectedObj(ctl: ArController, selectedObj: ObjInfo) {
    ctl.send(ArCommand.Share(selectedObj.id, SharePurpose.PUBLISH))
}

private fun replaySelectedObj(ctl: ArController, selectedObj: ObjInfo) {
    ctl.send(ArCommand.Replay(selectedObj.id))
}

private fun removeSelectedObj(
    ctl: ArController,
    selectedObj: ObjInfo,
    pid: String?,
    published: Boolean,
    saveScope: CoroutineScope,
    boardPosts: SnapshotStateMap<String, BoardPost>,
    app: AppState,
) {
    ctl.send(ArCommand.Remove(selectedObj.id))
    // The phone copy is deleted only when there is a post id and it has not been published. The
    // delete runs in saveScope after Remove has already been sent, so removal never waits for it.
    if (pid != null && !published) saveScope.launch { deleteLocalPost(boardPosts, pid, app) }
}

private fun onPlaceHereClicked(ctl: ArController, showNearby: MutableState<Boolean>, it: BoardPost) {
    // PlaceHere gets only the post id here, unlike the restore chip, which also passes a list
    // index.
    showNearby.value = false
    ctl.send(ArCommand.PlaceHere(it.id))
}

private fun onPoiClicked(onOpenPoi: (String) -> Unit, showNearby: MutableState<Boolean>, it: String) {
    showNearby.value = false
    onOpenPoi(it)
}

private fun onMyLocationClicked(onMyLocation: () -> Unit, showNearby: MutableState<Boolean>) {
    showNearby.value = false
    onMyLocation()
}

// Advances to the next AR tip; after the last one the tips are hidden and marked as done.
private fun onTipsNext(app: AppState, tipsStep: MutableIntState) {
    // Example with three tips: lastIndex is 2, so the steps go 0, 1, 2, and the next press sets -1
    // and stores the tips as done.
    if (tipsStep.intValue >= AR_TIPS.lastIndex) {
        tipsStep.intValue = -1
        app.repo.setArTipsDone()
    } else tipsStep.intValue = tipsStep.intValue + 1
}

private fun onTipsDone(app: AppState, tipsStep: MutableIntState) {
    // Skipping hides the tips and marks them done, the same end state as finishing them.
    tipsStep.intValue = -1
    app.repo.setArTipsDone()
}

@Composable
private fun ReportDialog(
    onDismiss: () -> Unit,
    onSend: (String) -> Unit,
) {
    // The first reason is preselected, so sending without a choice reports "Образливий зміст".
    val reasons = listOf("Образливий зміст", "Спам або реклама", "Небезпечна інформація", "Порушує приватність", "Інше")
    var reason by remember { mutableStateOf(reasons.first()) }
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            androidx.compose.material3.TextButton(onClick = { onSend(reason) }) { Text("Надіслати") }
        },
        dismissButton = {
            androidx.compose.material3.TextButton(onClick = onDismiss) { Text("Скасувати") }
        },
        title = {
            Text(
                "Поскаржитись на допис",
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Column {
                reasons.forEach { r ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier =
                            Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .clickable { reason = r }
                                .padding(vertical = 4.dp),
                    ) {
                        // The whole row and the radio button both set the reason.
                        androidx.compose.material3.RadioButton(selected = r == reason, onClick = { reason = r })
                        Text(r, fontSize = 14.sp)
                    }
                }
                Text(
                    "Після кількох скарг допис автоматично ховається до перевірки модератором.",
                    fontSize = 12.sp,
                    color = Palette.inkSoft,
                )
            }
        },
    )
}

private fun reportReason(reason: MutableState<String>): String = reason.value

private fun setReportReason(reason: MutableState<String>, s: String) {
    reason.value = s
}

private fun onReasonOptionClick(r: String, reason: MutableState<String>) {
    setReportReason(reason, r)
}

private fun onReasonLabelClick(r: String, reason: MutableState<String>) {
    setReportReason(reason, r)
}

private fun sendReport(onSend: (String) -> Unit, reason: MutableState<String>) {
    onSend(reportReason(reason))
}

@Composable
private fun SaveScanDialog(
    cloud: ScanCloud,
    onSave: (String) -> Unit,
    onDiscard: () -> Unit,
    onContinue: () -> Unit,
) {
    // Default scan name; typing is capped at 40 characters.
    var name by remember { mutableStateOf("Мій об'єкт") }
    AlertDialog(
        onDismissRequest = { /* примусовий вибір — не закриваємо тапом збоку */ },
        containerColor = Color(0xFF111A2E),
        titleContentColor = Color.White,
        textContentColor = Color.White,
        title = { Text("Скан готовий") },
        text = {
            Column {
                // Прев'ю хмари, проріджене до 2500 точок.
                CloudPreview(
                    cloud = cloud.subsample(2500),
                    modifier = Modifier.fillMaxWidth().height(200.dp)
                        .clip(RoundedCornerShape(16.dp)).background(Color(0xFF0A1122)),
                )
                Spacer(Modifier.height(10.dp))
                // Locale.US fixes the separators, so 12345 points at 1.5 × 0.8 × 2.25 read "12,345
                // точок · 1.50 × 0.80 × 2.25 м".
                Text(
                    text = "%,d точок · %.2f × %.2f × %.2f м".format(
                        Locale.US, cloud.size,
                        cloud.width, cloud.height, cloud.depth,
                    ),
                    color = Color.White.copy(alpha = 0.75f),
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(40) },
                    label = { Text("Назва сканування") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "Продовжити скан",
                    color = Palette.holo,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = onContinue)
                        .padding(vertical = 6.dp),
                )
            }
        },
        confirmButton = { TextButton(onClick = { onSave(name) }) { Text("Зберегти") } },
        dismissButton = { TextButton(onClick = onDiscard) { Text("Скинути", color = Palette.danger) } },
    )
}

/** Stores the emoji picked in the mood dialog. */
private fun setMoodEmoji(emojiState: MutableState<String>, value: String) {
    emojiState.value = value
}

/**
 * Sends the mood with trimmed text; a visibility is passed only when sharing is
 * allowed and switched on, otherwise null.
 */
private fun sendMood(
    onSend: (String, String, MarkVisibility?) -> Unit,
    canShare: Boolean,
    emojiState: MutableState<String>,
    textState: MutableState<String>,
    shareState: MutableState<Boolean>,
    visibilityState: MutableState<MarkVisibility>,
) {
    // Only the note is trimmed here. Its 140-character cap was already applied while typing, and
    // the emoji is always one from the dialog's list.
    onSend(
        emojiState.value,
        textState.value.trim(),
        if (canShare && shareState.value) visibilityState.value else null,
    )
}
