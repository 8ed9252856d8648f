/*
 * Builds the Metaverse bottom sheet and the effects that run alongside the AR view. MetaverseHub
 * shows one chip per HubTab entry and renders the body of the chosen tab inside a scrolling column
 * of fixed height. Tab bodies write straight into ArController fields or send ArCommand values,
 * and most then close the sheet and report through onMessage. Tiles and Tile form the grid used by
 * the worlds and effects tabs. MetaverseEffects lives outside the sheet: it loads stored settings
 * once per controller, runs ambient sound, polls friend presence through friendsHere every 15 s
 * while signed in, and vibrates when the safety level changes.
 */
package ua.norsaro.arspace.ui.ar

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ar.AmbientSound
import ua.norsaro.arspace.ar.ArCommand
import ua.norsaro.arspace.ar.ArController
import ua.norsaro.arspace.ar.ArUiState
import ua.norsaro.arspace.ar.FriendGeo
import ua.norsaro.arspace.ar.NavTarget
import ua.norsaro.arspace.ar.ObjectLibrary
import ua.norsaro.arspace.ar.VirtualUkraine
import ua.norsaro.arspace.ar.VrSafety
import ua.norsaro.arspace.ar.gl.FxKind
import ua.norsaro.arspace.ar.gl.VrTheme
import ua.norsaro.arspace.data.Geo
import ua.norsaro.arspace.data.LatLon

/**
 * Центр Метавсесвіту: вкладки зі світами, ефектами, об'єктами, безпекою, окулярами й друзями.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun MetaverseHub(
    app: AppState,
    ctl: ArController,
    st: ArUiState,
    onMessage: (String) -> Unit,
    onClose: () -> Unit,
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height, with no half-open
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Index into HubTab.entries, starting at the first entry and kept across configuration
    // changes; reordering the enum changes which tab a saved index points to.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }

    // Swiping the sheet away or tapping outside calls the same onClose that the tabs call after an
    // action.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = sheetState,
        containerColor = Color(0xFF111A2E),
        contentColor = Color.White,
    ) {
        // navigationBarsPadding lifts the bottom of the content above the system navigation bar.
        Column(Modifier.navigationBarsPadding().padding(bottom = 12.dp)) {
            Text(
                "Метавсесвіт",
                modifier = Modifier.padding(horizontal = 20.dp),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White,
            )
            // The chip row scrolls sideways so that all tab chips stay reachable on narrow
            // screens.
            Row(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                HubTab.entries.forEachIndexed { index, tab ->
                    FilterChip(
                        selected = selectedTab == index,
                        onClick = { selectedTab = index },
                        label = { Text(tab.title) },
                    )
                }
            }
            // The fixed 430 dp height keeps the sheet the same size when switching tabs. The
            // scroll state is remembered at one call site that every tab shares, so the offset
            // carries over from one tab to the next.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(430.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The selected index is mapped back to its enum entry, and only that tab's body is
                // composed.
                when (HubTab.entries[selectedTab]) {
                    HubTab.WORLDS -> WorldsTab(ctl, st, onMessage, onClose)
                    HubTab.EFFECTS -> EffectsTab(ctl, st, onMessage, onClose)
                    HubTab.OBJECTS -> ObjectsTab(app, ctl, onMessage, onClose)
                    HubTab.SAFETY -> SafetyContent(ctl, st)
                    HubTab.GLASSES -> GlassesTab(ctl, st, onMessage, onClose)
                    HubTab.FRIENDS -> FriendsTab(app, ctl, onMessage)
                }
            }
        }
    }
}

/**
 * Muted small heading that separates the groups inside a tab.
 */
@Composable
private fun Section(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = 6.dp),
        color = Color(0xFF9FB3D9),
        fontWeight = FontWeight.SemiBold,
        fontSize = 13.sp,
    )
}

/**
 * Сітка плиток: по cols у рядку, кожна плитка отримує рівну частку ширини.
 */
@Composable
private fun <T> Tiles(items: List<T>, cols: Int = 4, content: @Composable (T, Modifier) -> Unit) {
    // An empty list yields no rows. cols must be positive, because chunked rejects a size of zero
    // or less.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // For example, 10 items with cols = 4 give rows of 4, 4 and 2, and the last row gets two
        // spacers.
        items.chunked(cols).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Modifier.weight is only available in RowScope, so the weighted modifier is built
                // here and handed to content to put on its root.
                row.forEach { item -> content(item, Modifier.weight(1f)) }
                // Останній рядок коротший — решту ширини займають спейсери.
                repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * A selected tile gets a stronger fill and a 2 dp outline. A disabled tile greys its title and
 * ignores clicks but keeps its background.
 */
@Composable
private fun Tile(
    emoji: String,
    title: String,
    selected: Boolean,
    modifier: Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // One shape serves both background and border, so the outline follows the rounded corners.
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = modifier
            .background(if (selected) Color(0xFF2A4C8F) else Color(0x22FFFFFF), shape)
            .border(
                width = if (selected) 2.dp else 0.dp,
                color = if (selected) Color(0xFF7FB2FF) else Color.Transparent,
                shape = shape,
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(emoji, fontSize = 26.sp)
        // The title may wrap to two lines of 13 sp each; longer titles are cut.
        Text(title, fontSize = 11.sp, textAlign = TextAlign.Center, lineHeight = 13.sp, maxLines = 2,
            color = if (enabled) Color.White else Color.Gray)
    }
}

/**
 * Three groups over the same VrTheme list: a full virtual world instead of the camera, repainting
 * real surfaces, and one-shot portals.
 */
@Composable
private fun WorldsTab(ctl: ArController, st: ArUiState, onMessage: (String) -> Unit, onClose: () -> Unit) {
    Section("Віртуальний світ замість камери")
    // Tapping the active theme turns it off. repaintTheme is cleared first, and the repaint tiles
    // clear vrTheme, so the two modes never stay on together. The comparison uses the st snapshot
    // from this composition, and the message depends on st.depthSupported.
    Tiles(VrTheme.entries) { t, m ->
        Tile(t.emoji, t.title, selected = st.vrTheme == t, modifier = m, onClick = {
            val new = if (st.vrTheme == t) null else t
            ctl.repaintTheme = null
            ctl.vrTheme = new
            onClose()
            onMessage(
                if (new == null) "Віртуальний світ вимкнено — знову камера"
                else "Світ «${t.title}». Знайдені стіни й меблі стануть частиною світу" +
                    (if (st.depthSupported) ", а зовсім близькі перешкоди проступлять камерою" else " — повільно поведіть телефоном довкола")
            )
        })
    }
    WorldDensitySlider(ctl)
    Section("Перефарбувати реальні стіни, підлогу й стелю")
    // Repaint tiles appear only when the device reports depth support; otherwise only the notice
    // is shown.
    if (!st.depthSupported) {
        Text("Потрібна карта глибини — цей телефон її не має", fontSize = 13.sp, color = Color.Gray)
    } else {
        Tiles(VrTheme.entries) { t, m ->
            Tile(t.emoji, t.title, selected = st.repaintTheme == t, modifier = m, onClick = {
                val new = if (st.repaintTheme == t) null else t
                ctl.vrTheme = null
                ctl.repaintTheme = new
                onClose()
                onMessage(
                    if (new == null) "Перефарбування вимкнено"
                    else "Перефарбовано: ${t.title}. Повільно поведіть телефоном"
                )
            })
        }
    }
    // Portal tiles are never shown as selected. Each tap sends a new PlacePortal command with that
    // theme instead of switching a mode.
    Section("Портал — двері в інший світ")
    Tiles(VrTheme.entries) { t, m ->
        Tile(t.emoji, "Двері: ${t.title}", selected = false, modifier = m, onClick = {
            ctl.send(ArCommand.PlacePortal(t))
            onMessage("Портал за 1,5 м перед вами. Пройдіть крізь двері — опинитесь у світі «${t.title}», назад — тими ж дверима")
            onClose()
        })
    }
    // Clearing portals leaves the sheet open and sends no message.
    TextButton(onClick = { ctl.send(ArCommand.ClearPortals) }) { Text("Зняти всі портали") }
}

/**
 * Single-choice effect picker, where tapping the active effect turns it off. saveMeta runs after
 * every change.
 */
@Composable
private fun EffectsTab(ctl: ArController, st: ArUiState, onMessage: (String) -> Unit, onClose: () -> Unit) {
    // Контекст потрібен, щоб зберегти вибраний ефект у налаштуваннях.
    val context = LocalContext.current
    Section("Довкола вас — і в камері, і у віртуальному світі")
    Tiles(FxKind.entries) { k, m ->
        Tile(k.emoji, k.title, selected = st.effect == k, modifier = m, onClick = {
            ctl.effect = if (st.effect == k) null else k
            saveMeta(context, ctl)
            onClose()
            onMessage(
                if (ctl.effect == null) "Ефект вимкнено"
                else "${k.emoji} ${k.title} — пройдіться й озирніться"
            )
        })
    }
    // Shown only while an effect is active. Unlike the tiles, this button keeps the sheet open and
    // sends no message.
    if (st.effect != null) {
        TextButton(onClick = { ctl.effect = null; saveMeta(context, ctl) }) { Text("Зняти ефект") }
    }
    Section("Поєднуйте: наприклад, «Зимові Карпати» + сніг або «Чужа планета» + зорепад")
}

@Composable
private fun ObjectsTab(app: AppState, ctl: ArController, onMessage: (String) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    // virtualOn is a state flow on the controller; the switch below writes to its value, and this
    // collector recomposes the tab.
    val virtualOn by ctl.virtualOn.collectAsStateWithLifecycle()
    val pos by app.position.collectAsStateWithLifecycle()
    // Local mirror of ctl.virtualDensity, read once when the tab is composed. It also keys the
    // near() lookup, so moving the slider refreshes the list.
    var density by remember { mutableFloatStateOf(ctl.virtualDensity) }
    Section("Віртуальна Україна")
    Text(
        "3D-об'єкти в кожному місті й селі: у містах — святкові й космічні, у селах — українські " +
            "й природні, а в центрах ${VirtualUkraine.cities.size} міст — велетенські символи. " +
            "Однакові для всіх — шукайте разом із друзями.",
        fontSize = 13.sp,
        color = Color.LightGray,
    )
    SafetySwitch(
        title = "Показувати віртуальні об'єкти",
        checked = virtualOn,
        onChange = {
            ctl.virtualOn.value = it
            saveMeta(context, ctl)
            onMessage(
                if (it) "Віртуальна Україна: надворі об'єкти з'являються самі, коли ви за 40 м від них; або натисніть «Сюди» в списку"
                else "Віртуальні об'єкти сховано"
            )
        },
    )
    if (virtualOn) {
        // The slider works in percent from 30 to 100 and stores a fraction; for example, 65
        // becomes 0.65.
        GlassesSlider("Скільки об'єктів", density * 100f, 30f, 100f, "%") {
            density = it / 100f
            ctl.virtualDensity = density
            saveMeta(context, ctl)
        }
    }
    // let returns the Unit from forEach, which is not null, so the fallback text appears only when
    // there is no position.
    pos?.let { where ->
        val city = VirtualUkraine.cityAt(where.lat, where.lon)
        // The nearby search, with radius 250.0, reruns only when latitude, longitude or density
        // changes, not on every recomposition.
        val around = remember(where.lat, where.lon, density) {
            VirtualUkraine.near(where.lat, where.lon, 250.0, density)
        }
        HorizontalDivider()
        Text(
            when {
                // The outside-Ukraine check comes first, so a city name is shown only for
                // positions inside.
                !VirtualUkraine.inUkraine(where.lat, where.lon) ->
                    "Ви поза Україною — віртуальні об'єкти є лише в Україні"
                city != null -> "📍 ${city.name}: поруч ${around.size} об'єктів"
                else -> "📍 Поруч ${around.size} об'єктів"
            },
            color = Color.White,
            fontSize = 14.sp,
        )
        // Each spot is paired with its distance. Landmarks sort first (true before false), then
        // nearer spots, and 12 are kept. A landmark at 200 m comes before a plain spot at 50 m.
        // Spots whose modelId is not in ObjectLibrary are skipped after take, so fewer than 12
        // rows may appear.
        around
            .map { spot -> spot to Geo.distance(where, LatLon(spot.lat, spot.lon)) }
            .sortedWith(compareByDescending<Pair<VirtualUkraine.Spot, Double>> { it.first.landmark }.thenBy { it.second })
            .take(12)
            .forEach { (spot, dist) ->
                val item = ObjectLibrary.get(spot.modelId) ?: return@forEach
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${item.emoji} ${item.title}" +
                            (if (spot.landmark) " — символ міста" else "") +
                            " · ${dist.toInt()} м",
                        modifier = Modifier.weight(1f),
                        fontSize = 13.sp,
                        color = Color.LightGray,
                    )
                    // "Сюди" places the object and is offered only while virtual objects are
                    // shown; "Ведіть" is always offered.
                    if (virtualOn) {
                        TextButton(onClick = {
                            ctl.send(ArCommand.PlaceHere(spot.id))
                            onClose()
                        }) { Text("Сюди") }
                    }
                    // Setting app.navTarget with the spot's coordinates, title, emoji and id
                    // starts guidance to it.
                    TextButton(onClick = {
                        app.navTarget.value = NavTarget(spot.lat, spot.lon, item.title, item.emoji, spot.id)
                        onMessage("Ведемо до «${item.title}» — ідіть за стрілками")
                        onClose()
                    }) { Text("Ведіть") }
                }
            }
    } ?: Text("Увімкніть геолокацію, щоб побачити об'єкти поруч", fontSize = 13.sp, color = Color.Gray)
    // Lists every city with the emoji of its landmark model, or ✨ when the landmark id is not in
    // ObjectLibrary.
    Section("Символи міст")
    Text(
        VirtualUkraine.cities.joinToString(" · ") { c ->
            "${ObjectLibrary.get(c.landmark)?.emoji ?: "✨"} ${c.name}"
        },
        fontSize = 12.sp,
        color = Color.LightGray,
    )
}

/**
 * Thin wrapper that passes its arguments straight to GlassesContent.
 */
@Composable
private fun GlassesTab(ctl: ArController, st: ArUiState, onMessage: (String) -> Unit, onClose: () -> Unit) {
    GlassesContent(ctl, st, onMessage, onClose)
}

/** Друзі в просторі: перемикач показу себе друзям і швидке привітання. */
@Composable
private fun FriendsTab(app: AppState, ctl: ArController, onMessage: (String) -> Unit) {
    val share by app.social.sharePresence.collectAsStateWithLifecycle()
    val signedIn by app.social.hasAccount.collectAsStateWithLifecycle()
    Section("Друзі в просторі")
    // When signed out, only the prompt is shown; the early return skips the switch and the wave
    // button.
    if (!signedIn) {
        Text(
            "Увійдіть у «Друзі», щоб бачити аватари друзів поруч",
            fontSize = 13.sp, color = Color.Gray,
        )
        return
    }
    // The switch reads the sharePresence flow, so it reflects the value once setSharePresence has
    // updated that flow.
    SafetySwitch(
        title = "Показувати мене друзям",
        checked = share,
        onChange = {
            app.social.setSharePresence(it)
            onMessage(
                if (it) "Друзі поруч бачать ваш аватар, поки відкрита AR-камера. Закрили AR — місце зникає за 90 с"
                else "Ви більше не ділитеся місцем"
            )
        },
    )
    // The wave sets a mood and an expiry 20 s ahead on elapsedRealtime, a clock that wall-clock
    // changes do not move. friendsHere sends the mood with each poll that falls before the expiry,
    // and the button works only while sharing.
    Box(Modifier.fillMaxWidth()) {
        TextButton(
            onClick = {
                ctl.myMood = "👋"
                ctl.myMoodUntil = SystemClock.elapsedRealtime() + 20_000L
                onMessage("Ваш аватар махає друзям")
            },
            enabled = share,
            content = { Text("Помахати 👋") },
        )
    }
}

/**
 * Те, що Метавсесвіт і окуляри тримають, поки відкрита AR: збережені налаштування, зовнішній
 * екран і кнопки пульта, фонові звуки світів, друзі в просторі й вібрація біля перешкод.
 */
@Composable
fun MetaverseEffects(app: AppState, ctl: ArController, st: ArUiState, onMessage: (String) -> Unit) {
    val context = LocalContext.current
    // Read back once per opening, before the first frame uses them.
    remember(ctl) { loadGlasses(context, ctl); loadLens(context, ctl); loadMeta(context, ctl) }
    GlassesDisplayEffect(ctl)
    GlassesPresentationEffect(ctl, st.glasses, st.glassesDisplay, onMessage)
    GlassesKeysEffect(ctl, st.cardboard, st.glasses, onMessage)
    // Keyed on ctl: a new controller disposes the old sound and starts a new one. The returned
    // AmbientSoundDisposable runs when the key changes or this effect leaves composition.
    DisposableEffect(ctl) {
        val sound = AmbientSound(ctl)
        sound.start()
        AmbientSoundDisposable(ctl, sound)
    }
    val share by app.social.sharePresence.collectAsStateWithLifecycle()
    val signedIn by app.social.hasAccount.collectAsStateWithLifecycle()
    // A change to share or signedIn cancels the running loop and starts a new one. With sharing
    // off, polling continues with the share flag false, so friends still appear. runCatching
    // swallows a failed poll, and the next try comes 15 s later.
    LaunchedEffect(share, signedIn) {
        if (!signedIn) { ctl.friends = emptyList(); return@LaunchedEffect }
        // Switching sharing off removes this user's place at once.
        if (!share) app.stopFriendsPresence()
        while (true) {
            runCatching { app.friendsHere(ctl) }
            delay(15_000)
        }
    }
    val haptics = LocalHapticFeedback.current
    // The level is recomputed on every recomposition. The effect runs only when the level value
    // changes, giving one long-press vibration per change to a positive level while haptics are
    // enabled; staying at one level does not repeat it.
    val level = VrSafety.level(st.vrHazard, ctl.vrSafety)
    LaunchedEffect(level) {
        if (level > 0 && ctl.vrSafety.haptics) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    }
}

/** Своє місце друзям (якщо ділимося) і друзі поруч — для їхніх аватарів у [ArController.friends]. */
internal suspend fun AppState.friendsHere(ctl: ArController) {
    // Without a position the poll returns early and leaves the previous ctl.friends list in place.
    val here = position.value ?: return
    // The wave lasts until myMoodUntil; after that no mood is sent.
    val mood = if (SystemClock.elapsedRealtime() < ctl.myMoodUntil) ctl.myMood else ""
    // Falls back to 25f when no location fix with an accuracy value is available.
    val accuracy = location.location.value?.accuracy ?: 25f
    // Sends this user's position, accuracy, heading, mood and share flag, and replaces ctl.friends
    // with the returned list.
    ctl.friends = social.presence(here.lat, here.lon, accuracy, ctl.compassHeading, mood, social.sharePresence.value)
        .map { f ->
            val at = LatLon(f.lat, f.lon)
            // The bearing is measured from here to the friend. The last flag is true only when the
            // friend's mood is the wave emoji.
            FriendGeo(f.id, f.name, f.emoji, f.mood, f.lat, f.lon, Geo.bearing(here, at), f.distanceM, f.accuracy, f.mood == "👋")
        }
}
