/*
 * Renders a camera-free radar screen from the location, compass heading, nearby places and
 * discovery state collected out of AppState, with note creation, scanning and mood dialogs layered
 * on top. Place data flows one way: the collected flows feed nearbyList, which feeds the
 * heading-based pick of what lies ahead, which, together with any tapped selection, decides the
 * focused card and the highlighted radar marker. Side work runs in LaunchedEffect blocks keyed on
 * state: a polling loop for nearby notes, timers that clear the toast and the bonus queue, and a
 * one-shot handler that consumes the pending AR intent. Dialogs are driven by nullable state
 * (createAt, openPost, showMoodDialog); setting one shows its dialog and clearing it dismisses it.
 */
package ua.norsaro.arspace.ui.ar

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Navigation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.ar.core.ArCoreApk
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ArIntent
import ua.norsaro.arspace.ar.NavHud
import ua.norsaro.arspace.ar.NavTarget
import ua.norsaro.arspace.ar.RadarBlip
import ua.norsaro.arspace.data.BoardPost
import ua.norsaro.arspace.data.BonusEvent
import ua.norsaro.arspace.data.Geo
import ua.norsaro.arspace.data.LatLon
import ua.norsaro.arspace.data.PoiFilter
import ua.norsaro.arspace.ui.board.BoardPostDialog
import ua.norsaro.arspace.ui.board.NewWindowFlow
import ua.norsaro.arspace.ui.components.BottomBar
import ua.norsaro.arspace.ui.components.PillButton
import ua.norsaro.arspace.ui.components.WhitePill
import ua.norsaro.arspace.ui.social.createMarkWithBonus
import ua.norsaro.arspace.ui.theme.Palette
import ua.norsaro.arspace.ui.theme.glass

/**
 * Radar mode: a camera-free radar driven by GPS and compass. It lists nearby
 * places and public notes, shows the focused place, a navigation pill and
 * discovery actions.
 */
@Composable
fun RadarMode(
    app: AppState,
    arUnsupported: Boolean,
    onMap: () -> Unit,
    onFriends: () -> Unit,
    onOpenPoi: (String) -> Unit,
    onHome: () -> Unit = {},
    onTryAr: (() -> Unit)?,
) {
    // The context is only used to probe ARCore availability below.
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // Scope for the share upload after a mood is saved; coroutines launched here are cancelled
    // when RadarMode leaves composition.
    val scope = rememberCoroutineScope()

    // These flows are only collected while the lifecycle is at least STARTED, so values freeze
    // while the screen is in the background.
    val position by app.position.collectAsStateWithLifecycle()
    val heading by app.heading.heading.collectAsStateWithLifecycle()
    val nearby by app.places.nearby.collectAsStateWithLifecycle()
    val navTarget by app.navTarget.collectAsStateWithLifecycle()
    val discovered by app.repo.discovered.collectAsStateWithLifecycle()
    val placesStatus by app.places.status.collectAsStateWithLifecycle()
    val pendingArIntent by app.pendingArIntent.collectAsStateWithLifecycle()
    val hasAccount by app.social.hasAccount.collectAsStateWithLifecycle()
    val profile by app.social.profile.collectAsStateWithLifecycle()

    // Null means no explicit choice, so the focus panel falls back to the place ahead.
    var selectedId by remember { mutableStateOf<String?>(null) }
    var toast by remember { mutableStateOf<String?>(null) }
    // Set only by a successful scan; it gates the mood pill and supplies the place for the mood
    // dialog.
    var lastDiscovered by remember { mutableStateOf<String?>(null) }
    var showMoodDialog by remember { mutableStateOf(false) }
    // Gamification events, shown one at a time as a toast.
    val bonusQueue = remember { mutableStateListOf<BonusEvent>() }
    // Public notes near the current position, refreshed every 30 s.
    val nearbyPosts = remember { mutableStateOf<List<BoardPost>>(emptyList()) }
    // A non-null value shows BoardPostDialog for that note.
    var openPost by remember { mutableStateOf<BoardPost?>(null) }
    // A non-null anchor shows NewWindowFlow there; both the Window intent and the bottom pill set
    // it.
    var createAt by remember { mutableStateOf<LatLon?>(null) }
    // Incrementing this changes the key of the note-polling effect, which cancels the running loop
    // and starts a fresh fetch at once.
    var boardRefresh by remember { mutableIntStateOf(0) }
    // Whether ARCore can run on this phone; probed once.
    val arSupported = remember {
        // The ARCore probe is skipped when the caller already reports AR as unsupported, and any
        // exception from the probe counts as not supported.
        !arUnsupported && runCatching {
            !ArCoreApk.getInstance().checkAvailability(context).isUnsupported
        }.getOrDefault(false)
    }

    // Keep the heading provider informed of the current location.
    LaunchedEffect(position) {
        // Without a fix, nothing is sent and the provider keeps its last location.
        position?.let { app.heading.setLocation(it.lat, it.lon) }
    }

    // Load public notes within ~300 m of the current position, allowed by the
    // visibility rules, nearest first; refreshed every half minute.
    LaunchedEffect(boardRefresh) {
        // The loop ends only when the effect is cancelled, by leaving composition or a
        // boardRefresh change.
        while (true) {
            // This reads the flow's current value rather than the collected position, so each pass
            // sees the latest fix without restarting the effect.
            val here = app.position.value
            if (here == null) {
                // Without a fix, the loop checks again after 3 s instead of waiting the full half
                // minute.
                delay(3_000)
                continue
            }
            // A failed request leaves the previous list on screen and the loop still waits 30 s
            // before retrying. On success, posts the repository disallows are dropped, the rest
            // are sorted by distance from this pass's fix, and at most 20 are kept.
            runCatching { app.board.nearby(here.lat, here.lon, 300) }
                .onSuccess { posts ->
                    nearbyPosts.value = posts
                        .filter { p -> app.repo.allowed(p.authorId, p.mine, p.friend) }
                        .sortedBy { Geo.distance(here, LatLon(it.lat, it.lon)) }
                        .take(20)
                }
            // The delay starts after the request finishes, so the interval is 30 s plus the
            // request time.
            delay(30_000)
        }
    }

    // Keyed on the text: each new message restarts the 4 s timer. Setting the same text again
    // leaves the key unchanged, so the timer is not restarted.
    LaunchedEffect(toast) {
        toast?.let {
            delay(4000)
            toast = null
        }
    }
    // Keyed on the head of the queue: removing the head changes the key to the next event, so the
    // effect runs once per event, buzzing and holding it for 3.8 s.
    LaunchedEffect(bonusQueue.firstOrNull()) {
        if (bonusQueue.isNotEmpty()) {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            delay(3800)
            // The queue is checked again after the delay so an empty queue never reaches removeAt.
            if (bonusQueue.isNotEmpty()) bonusQueue.removeAt(0)
        }
    }
    // Honor an intent queued from the map before the mode switched here:
    //   FocusPoi            → select that place;
    //   Window              → open a new note at the precise spot;
    //   Glasses and others  → hand off to the AR screen when AR is possible, else explain.
    LaunchedEffect(pendingArIntent) {
        // Every intent is cleared before it is handled, so it runs once. Glasses and the other
        // kinds put it back just before onTryAr so the AR screen can pick it up.
        val intent = pendingArIntent ?: return@LaunchedEffect
        app.pendingArIntent.value = null
        when (intent) {
            is ArIntent.FocusPoi -> {
                selectedId = intent.poiId
                // Any other filter could hide the selected place.
                app.filter.value = PoiFilter.ALL // the focused place must be visible
            }
            ArIntent.Window -> {
                // Uses the precise location, not the raw GPS fix.
                val at = app.preciseHere()
                // With no precise location, nothing opens and a toast explains how to set one on
                // the map.
                if (at == null) {
                    toast = "Точне місце ще не визначено — вкажіть на мапі, де ви (\u00abЯ тут\u00bb), " +
                        "або поставте вікно довгим натисканням на мапі"
                } else {
                    createAt = at
                }
            }
            ArIntent.Glasses -> {
                // Both conditions are needed: ARCore must be available and the caller must offer
                // an AR screen.
                if (arSupported && onTryAr != null) {
                    app.pendingArIntent.value = intent
                    onTryAr()
                } else {
                    // Without AR, the intent stays consumed and only a toast is shown.
                    toast = "Окуляри потребують телефона з ARCore. Без нього — віртуальні світи в браузері: " +
                        "${"https://vr-host.example".removePrefix("https://")}/vr (з Cardboard)"
                }
            }
            else -> {
                // The remaining intents get the same AR hand-off as Glasses, with a different
                // fallback message.
                if (arSupported && onTryAr != null) {
                    app.pendingArIntent.value = intent
                    onTryAr()
                } else {
                    toast =
                        "Голограми, 3D-скани, малювання й Метавсесвіт потребують телефона з підтримкою ARCore"
                }
            }
        }
    }

    // Recomputed only when the position, the nearby places or the discovered set change; with no
    // fix the list is empty.
    val nearbyList = remember(position, nearby, discovered) {
        val here = position ?: return@remember emptyList()
        val disc = discovered
        // Each place gets its distance and bearing from the current fix. Places 3000 m or farther
        // are dropped, the rest are sorted nearest first, and at most 40 are kept.
        nearby.map { poi ->
            Nearby(
                id = poi.id,
                name = poi.name,
                kind = poi.kindLabel,
                distance = Geo.distance(here, poi.latLon),
                bearing = Geo.bearing(here, poi.latLon),
                discovered = disc.contains(poi.id),
            )
        }
            .filter { it.distance < 3000 }
            .sortedBy { it.distance }
            .take(40)
    }

    // The heading is copied to a local so the remember keys and the lambdas below read a single
    // value.
    val hd = heading
    // The place the user is most plausibly heading toward: roughly ahead and close.
    val ahead = remember(nearbyList, hd) {
        // With no compass reading there is no candidate ahead.
        if (hd == null) null
        else nearbyList
            .filter { it.distance < 600 }
            .minByOrNull { kotlin.math.abs(Geo.delta(hd, it.bearing)) / 30.0 + it.distance / 300.0 }
    }
    // The panel follows a selected place; with no selection it follows what's straight ahead.
    val focused = nearbyList.firstOrNull { it.id == selectedId } ?: ahead

    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF0B1330),
                        Color(0xFF0B1020),
                    ),
                ),
            ),
    ) {
        // The status-bar inset keeps the header clear of system icons because the gradient fills
        // the whole screen.
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            // Header: close + title + Try AR
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Closing returns to the map through the same callback as the bottom bar's map
                // action.
                Box(
                    Modifier
                        .size(46.dp)
                        .glass(RoundedCornerShape(14.dp))
                        .clickable(onClick = onMap),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Rounded.Close, "До мапи", tint = Color.White) }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        "Радар",
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The area name once known, otherwise the current mode.
                    val areaLabel = placesStatus.areaName
                        ?: if (arUnsupported) "Телефон без ARCore — навігація за компасом" else "Легкий режим без камери"
                    Text(
                        areaLabel,
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The AR button appears under the same two conditions as the AR hand-off.
                if (onTryAr != null && arSupported) {
                    PillButton(
                        "AR-камера",
                        color = Palette.green,
                        onClick = onTryAr,
                    )
                }
            }

            // Radar disc, with the navigation target as an extra marker
            Box(Modifier.fillMaxWidth().padding(top = 4.dp), contentAlignment = Alignment.Center) {
                // The navigation target is clamped to 600 m, the same cutoff the places use, so a
                // distant target stays on the disc's edge. A target 2 km away is drawn at 600 m in
                // its true bearing, with the flag set like the focused place.
                val navMarker = navTarget?.let { t ->
                    val here = position ?: return@let null
                    val tt = LatLon(t.lat, t.lon)
                    // If there is no fix, no marker is added.
                    RadarPoi(Geo.bearing(here, tt), Geo.distance(here, tt).coerceAtMost(600.0), true)
                }
                // Only places within 600 m are drawn, and only the focused one gets the highlight
                // flag.
                val pois = nearbyList
                    .filter { it.distance < 600 }
                    .map { RadarPoi(it.bearing, it.distance, it.id == focused?.id) }
                // The marker is appended after the places, and no blips are passed.
                Radar(hd, pois + listOfNotNull(navMarker), emptyList<RadarBlip>(), Modifier.size(230.dp))
            }

            // Navigation pill
            navTarget?.let { t ->
                val here = position
                // The pill stays hidden until there is a fix to measure from.
                if (here != null) {
                    val tt = LatLon(t.lat, t.lon)
                    val dist = Geo.distance(here, tt)
                    // The relative angle is 0 when the heading is unknown, so the pill points
                    // straight up.
                    val delta = hd?.let { Geo.delta(it, Geo.bearing(here, tt)).toFloat() } ?: 0f
                    NavPill(
                        target = t,
                        hud = NavHud(dist, delta, dist < 10.0, false),
                        null,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp).fillMaxWidth(),
                        onStop = { app.navTarget.value = null },
                    )
                }
            }

            // Focused place card — "що поруч"; tapping it opens the full POI sheet
            focused?.let { fp ->
                val relDelta = hd?.let { Geo.delta(it, fp.bearing) }
                Row(
                    Modifier
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                        .fillMaxWidth()
                        .glass(RoundedCornerShape(20.dp))
                        .clickable { onOpenPoi(fp.id) }
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .size(52.dp)
                            .clip(CircleShape)
                            .background(Palette.blue.copy(alpha = 0.3f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The arrow is rotated by the relative angle in degrees, so it points at
                        // the place relative to where the phone faces.
                        Icon(
                            Icons.Rounded.Navigation,
                            null,
                            modifier = Modifier.size(30.dp).rotate(relDelta?.toFloat() ?: 0f),
                            tint = Palette.holo,
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            fp.name,
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 2,
                        )
                        Text(
                            buildString {
                                append(fp.kind)
                                append(" · ").append(Geo.formatDistance(fp.distance))
                                // Examples: -15° or 15° reads as straight ahead; 20° or 45° reads
                                // as right, because the check is strict; -45° reads as left.
                                if (relDelta != null) {
                                    append(
                                        when {
                                            kotlin.math.abs(relDelta) < 20 -> " · прямо попереду"
                                            relDelta > 0 -> " · праворуч"
                                            else -> " · ліворуч"
                                        },
                                    )
                                }
                            },
                            color = Color.White.copy(alpha = 0.75f),
                            fontSize = 13.sp,
                        )
                    }
                    // The check mark reflects the discovered flag computed in nearbyList.
                    if (fp.discovered) {
                        Icon(Icons.Rounded.CheckCircle, "Відкрито", tint = Palette.greenLight)
                    }
                }
            }

            // Status line for empty or degraded states.
            val statusLine: String? = when {
                // Only the first matching case is shown. With no fix, the location message wins
                // even if the compass is also missing, and the compass note appears only when
                // places exist.
                position == null ->
                    "Увімкніть геолокацію, щоб бачити місця довкола"
                placesStatus.loading && nearbyList.isEmpty() ->
                    "Шукаємо цікаві місця поблизу…"
                placesStatus.error != null && nearbyList.isEmpty() ->
                    placesStatus.error
                nearbyList.isEmpty() ->
                    "Поруч поки немає цікавих місць"
                hd == null ->
                    "Компас недоступний — орієнтуйтеся за мапою"
                else -> null
            }
            statusLine?.let {
                Text(
                    it,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 6.dp),
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }

            // Nearby list — public notes within ~300 m first, then the places;
            // each tap on a place selects it for the panel.
            LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Notes are read inside the list builder, so a new poll result rebuilds the list.
                val notes = nearbyPosts.value
                if (notes.isNotEmpty()) {
                    item(key = "board-header") { BoardHeader() }
                    // Note keys get a "post:" prefix so they cannot collide with place ids or the
                    // two header keys.
                    items(notes.size, { "post:${notes[it].id}" }) {
                        BoardPostRow(notes[it], position) { openPost = notes[it] }
                    }
                    // The places header is only needed to separate places from notes.
                    if (nearbyList.isNotEmpty()) item(key = "places-header") { PlacesHeader() }
                }
                // A tap stores the id, and the selection stays until another tap, a scan or a
                // FocusPoi intent replaces it.
                items(nearbyList.size, { nearbyList[it].id }) { index ->
                    NearbyRow(nearbyList[index], hd, focused, selectedId) { selectedId = nearbyList[index].id }
                }
            }

            // Transient message, cleared after a few seconds.
            AnimatedVisibility(visible = toast != null, enter = fadeIn(), exit = fadeOut()) {
                Text(
                    toast.orEmpty(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp, vertical = 6.dp)
                        .glass(RoundedCornerShape(16.dp))
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = Color.White,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }

            Row(
                Modifier.fillMaxWidth().padding(bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            ) {
                WhitePill("Фото · відео · музика", Icons.Outlined.ChatBubbleOutline) {
                    // Unlike the Window intent, this anchors to the raw GPS fix rather than the
                    // precise location.
                    if (position == null) {
                        toast = "Увімкніть геолокацію — вікно з'явиться там, де ви стоїте"
                    } else {
                        // Anchor the note where the user stands.
                        createAt = position
                    }
                }
                // Mood for the landmark found by the last scan.
                if (lastDiscovered != null) {
                    // The pill appears only after a successful scan.
                    WhitePill("Настрій", Icons.Rounded.Add) { showMoodDialog = true }
                }
            }

            // A scan matches a landmark from the fix, heading and nearby places. A match selects
            // the place, remembers it for the mood dialog and records the discovery. An empty
            // event list from discover means the place was already collected.
            BottomBar(
                mapSelected = true,
                counter = 1,
                onHome = onHome,
                onMap = onMap,
                onScan = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    val point = matchLandmark(position, heading, true, app.places.nearby.value)
                    if (point == null) {
                        toast = if (position == null) "Увімкніть геолокацію, щоб знаходити місця"
                        else "Попереду пам'яток не знайдено — поверніться до будівлі або підійдіть ближче"
                    } else {
                        selectedId = point.id
                        lastDiscovered = point.id
                        val events = app.repo.discover(point)
                        bonusQueue += events
                        toast = if (events.isEmpty()) "${point.name} — вже у вашій колекції"
                        else "Відкрито: ${point.name}"
                    }
                },
                onFriends = onFriends,
            )
        }

        // Gamification toast sliding in from the left
        AnimatedVisibility(
            bonusQueue.firstOrNull() != null,
            modifier = Modifier.align(Alignment.CenterStart).padding(start = 12.dp),
            enter = slideInHorizontally { -it } + fadeIn(),
            exit = slideOutHorizontally { -it } + fadeOut(),
        ) {
            // The current head of the queue is shown; its removal by the timer effect triggers the
            // slide-out and the next event.
            bonusQueue.firstOrNull()?.let { BonusToast(it) }
        }
    }

    // Creating a note at the chosen spot, and the dialog for an opened note.
    createAt?.let { anchor ->
        NewWindowFlow(
            app = app,
            at = anchor,
            onDismiss = { createAt = null },
            onPosted = { msg ->
                createAt = null
                toast = msg
                boardRefresh++ // the new note is immediately nearby — show it
            },
        )
    }
    // Tracking a note sets the navigation target, which drives the nav pill and radar marker
    // above. Edits and deletions bump boardRefresh to refetch the notes.
    openPost?.let { post ->
        BoardPostDialog(
            app = app,
            post = post,
            onDismiss = { openPost = null },
            onDeleted = { toast = it },
            onMoveOnMap = {
                toast = "Перемістити допис можна на мапі: торкніться його значка"
            },
            onChanged = { boardRefresh++ },
            onTrack = {
                app.navTarget.value = NavTarget(
                    post.lat,
                    post.lon,
                    postKind(post),
                    postIcon(post),
                    post.id,
                )
                toast = "Ідіть за стрілкою вгорі. Поруч увімкніть AR-камеру — там будуть стрілки й сам допис"
            },
        )
    }

    // Mood dialog for the landmark found by the last scan.
    if (showMoodDialog) {
        // The place is looked up again from the remembered id; if it is not found, a generic name
        // is shown and sharing is disabled.
        val moodPoi = lastDiscovered?.let { app.poi(it) }
        val placeName = moodPoi?.name ?: "це місце"
        // Sharing needs both an account and a resolved place.
        val canShare = hasAccount && moodPoi != null
        // With no profile loaded, public marks default to enabled.
        val publicMarks = profile?.publicMarksEnabled ?: true
        MoodDialog(
            placeName,
            canShare,
            publicMarks,
            { showMoodDialog = false },
        ) { emoji, text, share ->
            showMoodDialog = false
            // A mood is only saved when the place resolved, and the single event it returns is
            // queued.
            if (moodPoi != null) {
                bonusQueue.add(app.repo.addMood(moodPoi.id, emoji, text))
            }
            // The thank-you toast appears even when nothing was saved.
            toast = "Дякуємо! Ваш настрій збережено"
            if (share != null && moodPoi != null) {
                // The upload runs in the remembered scope. On success, the second element of the
                // result is queued as bonus events; on failure, the error message, if any,
                // replaces the toast.
                scope.launch {
                    runCatching { createMarkWithBonus(app, moodPoi.name, text, emoji, moodPoi.lat, moodPoi.lon, share, moodPoi).second }
                        .onSuccess { events -> bonusQueue += events }
                        .onFailure { e -> e.message?.let { toast = it } }
                }
            }
        }
    }
}
