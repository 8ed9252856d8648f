/*
 * Renders the detail page for one place (poi) looked up by id from AppState, and leaves the page
 * at once if the id is unknown. The page has a colored header with an optional photo, action
 * buttons, location and description text, a source credit, discovery status and a social section.
 * Flows from AppState (position, discovered ids, moods, account, profile) drive recomposition, and
 * produceState blocks load the community marks, hero photo and Wikipedia extract asynchronously.
 * The counter reload is a produceState key, so the mood and mark dialog callbacks bump it to
 * refetch marks after a change. The private helpers below handle URL opening, hologram navigation
 * and mood saving.
 */
package ua.norsaro.arspace.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.outlined.Directions
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ArIntent
import ua.norsaro.arspace.ar.NavTarget
import ua.norsaro.arspace.data.Geo
import ua.norsaro.arspace.data.LatLon
import ua.norsaro.arspace.data.MarkVisibility
import ua.norsaro.arspace.data.Mood
import ua.norsaro.arspace.data.Net
import ua.norsaro.arspace.data.Poi
import ua.norsaro.arspace.data.PoiSource
import ua.norsaro.arspace.data.Profile
import ua.norsaro.arspace.data.UserMark
import ua.norsaro.arspace.ui.ar.MoodDialog
import ua.norsaro.arspace.ui.ar.categoryIcon
import ua.norsaro.arspace.ui.social.MarkDetailsDialog
import ua.norsaro.arspace.ui.social.PioneerBadge
import ua.norsaro.arspace.ui.theme.Palette

@Composable
fun PoiDetailScreen(app: AppState, poiId: String, onBack: () -> Unit, onOpenAr: (ArIntent) -> Unit) {
    // With an unknown id the function still emits a LaunchedEffect keyed on poiId, which calls
    // onBack once, then returns before any other state is created. Nothing else on the page
    // renders in that case.
    val poi = app.poi(poiId) ?: run { LaunchedEffect(poiId) { onBack() }; return }
    val context = LocalContext.current
    val position by app.position.collectAsStateWithLifecycle()
    val discovered by app.repo.discovered.collectAsStateWithLifecycle()
    val moods by app.repo.moods.collectAsStateWithLifecycle()
    var showMood by remember { mutableStateOf(false) }
    val hasAcc by app.social.hasAccount.collectAsStateWithLifecycle()
    val profile by app.social.profile.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var info by remember { mutableStateOf<String?>(null) }
    // Мітка, відкрита в діалозі деталей
    var openMark by remember { mutableStateOf<UserMark?>(null) }
    // Bumping this counter changes a produceState key, so the server marks are fetched again. Both
    // the mood save path and the mark details callback increment it.
    var reload by remember { mutableIntStateOf(0) }
    // Мітки цього локу зі спільноти (з сервера) — перезавантажуються при зміні reload
    val serverMarks by produceState<List<UserMark>?>(
        null, poi.id, reload, hasAcc,
    ) {
        // Any thrown error becomes an empty list, so a failed load looks like a place with no
        // marks and shows the first-mark banner. The state stays null only until the first result
        // arrives, and the page uses null to mean "not loaded yet".
        value = try { app.social.marksForPoi(poi.id) } catch (_: Throwable) { emptyList() }
    }
    // Remembered so the formatter is built once per composition rather than on each recomposition.
    // It gives day, abbreviated month, then 24-hour time in the Ukrainian locale for mood
    // timestamps.
    val sdf = remember { SimpleDateFormat("d MMM, HH:mm", Locale.forLanguageTag("uk")) }
    val col = categoryColor(poi.category)
    // Фото локу, якщо є посилання на нього
    val heroImg by produceState<Bitmap?>(null, poi.imageUrl) {
        // A null imageUrl leaves the state at null, and then the header falls back to the plain
        // gradient.
        value = poi.imageUrl?.let { Net.bitmap(it) }
    }
    // Опис з Вікіпедії для некураторських локів
    val wikiExtract by produceState<String?>(null, poi.id) {
        // Only non-curated places that have a wikiLang get an extract. Curated places and places
        // without a language always keep null here and show their own description. The key is
        // poi.id, so the lookup does not rerun for the same place.
        value = if (poi.wikiLang != null && poi.source != PoiSource.CURATED)
            app.places.wikiExtract(poi) else null
    }
    // True while an extract is expected but none has arrived. The description block uses it to
    // choose the spinner over the "no description" text.
    val wikiLoading = poi.wikiLang != null &&
        poi.source != PoiSource.CURATED && wikiExtract == null

    Column(
        Modifier.fillMaxSize().background(Palette.page).verticalScroll(rememberScrollState())
    ) {
        // ── Кольорова «шапка» ─────────────────────────────────────────────────
        Box(Modifier.fillMaxWidth()) {
            // Фото, якщо воно є
            val hero = heroImg
            // The photo and its overlay use matchParentSize, so the header's height comes from the
            // text column below rather than from the bitmap. The vertical gradient runs from a
            // more transparent tint at the top to a more opaque one at the bottom, which darkens
            // the photo under the white text.
            if (hero != null) {
                Image(
                    hero.asImageBitmap(), null, Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop
                )
                Box(
                    Modifier.matchParentSize().background(
                        Brush.verticalGradient(
                            listOf(
                                Color(0x660E1830),
                                Color(0xE60E1830)
                            )
                        )
                    )
                )
            } else {
                // Without a photo the header is a diagonal gradient that passes through the
                // category color, so each category gets a different tint.
                Box(
                    Modifier.matchParentSize().background(
                        Brush.linearGradient(
                            listOf(Color(0xFF0E1830), col, Color(0xFF5CCBFF))
                        )
                    )
                )
            }
            // This column is the only child that sets the header size. statusBarsPadding keeps the
            // back button below the system status bar.
            Column(Modifier.statusBarsPadding().padding(16.dp)) {
                Box(
                    Modifier.size(42.dp).clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.2f)).clickable { onBack() },
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Назад", tint = Color.White) }
                // Без фото — велика іконка виду як «обкладинка»; з фото — місце під назву знизу
                Spacer(Modifier.height(if (hero != null) 90.dp else 28.dp))
                // The category icon tile and its spacer appear only when there is no photo. With a
                // photo, the taller spacer above pushes the title down over the image instead.
                if (hero == null) {
                    // Іконка виду на напівпрозорій плашці
                    Box(
                        Modifier.size(56.dp).clip(RoundedCornerShape(18.dp))
                            .background(Color.White.copy(alpha = 0.2f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            categoryIcon(poi.category), null,
                            Modifier.size(32.dp), tint = Color.White
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                }
                Text(
                    poi.name, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold,
                    lineHeight = 30.sp
                )
                Spacer(Modifier.height(6.dp))
                // Line breaks in the tagline become " · " separators, so a multi-line tagline fits
                // on one row, e.g. "Church\n18th century" shows as "Church · 18th century".
                Text(
                    poi.tagline.replace("\n", " · "),
                    color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp
                )
                Spacer(Modifier.height(12.dp))
                // Бейджі в горизонтальному рядку з прокруткою
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The kind chip always shows. The year chip shows only when yearLabel is not
                    // blank, and the discovered chip only when the place id is in the discovered
                    // set.
                    Chip(poi.kindLabel)
                    if (poi.yearLabel.isNotBlank()) Chip(poi.yearLabel)
                    if (poi.id in discovered) Chip("✓ Відкрито")
                }
            }
        }

        Column(Modifier.padding(16.dp)) {
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // navTarget is written with the place's coordinates and name before onOpenAr is
                // called with FocusPoi for the same id.
                SmallButton("Вести в AR", Icons.Outlined.ViewInAr, Palette.green, true) {
                    app.navTarget.value = NavTarget(poi.lat, poi.lon, poi.name, "🏛")
                    onOpenAr(ArIntent.FocusPoi(poi.id))
                }
                SmallButton("Маршрут", Icons.Outlined.Directions, Palette.blue, false) {
                    openRoute(context, poi)
                }
                // Посилання на сторінку цього локу у Вікіпедії (якщо є)
                val wiki = app.places.wikiUrl(poi)
                // The Wikipedia button appears only when the places service returns a URL for this
                // place.
                if (wiki != null) {
                    SmallButton("Вікіпедія", Icons.AutoMirrored.Rounded.OpenInNew, Palette.blue, false) {
                        openUrlOnClick(wiki, context)
                    }
                }
            }
            // The hologram card shows only for places with a hologram. Its title and subtitle
            // depend on whether historicModel is set, and a tap opens AR through placeHologram.
            if (poi.hasHologram) {
                Spacer(Modifier.height(12.dp))
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(
                        Brush.linearGradient(
                            listOf(
                                Color(0xFF141B30),
                                Color(0xFF1B45D6)
                            )
                        )
                    ).clickable { placeHologram(onOpenAr, poi) }.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Outlined.History, null, Modifier.size(30.dp), tint = Palette.holo)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            if (poi.historicModel != null) "Голограма історичної будівлі"
                            else "Типова голограма-реконструкція",
                            color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold
                        )
                        Text(
                            if (poi.historicModel != null)
                                "Розмістіть 3D-голограму «як було раніше» і порівняйте з сьогоденням на шкалі часу"
                            else "Узагальнена 3D-модель будівлі такого типу — розмістіть її поруч і обійдіть довкола",
                            color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp,
                            lineHeight = 16.sp
                        )
                    }
                }
            }
            Spacer(Modifier.height(18.dp))

            // With a known position, the distance from the user is appended to the address.
            // Without one, only the address shows. A blank address falls back to coordinates with
            // five decimals. Locale.US keeps a dot as the decimal separator whatever the device
            // locale, e.g. lat 50.4501, lon 30.5234 becomes "50.45010, 30.52340".
            position?.let {
                val d = Geo.formatDistance(Geo.distance(it, poi.latLon))
                InfoRow(
                    Icons.Outlined.Place,
                    poi.address.ifBlank { "%.5f, %.5f".format(Locale.US, poi.lat, poi.lon) } + " · $d від вас"
                )
            } ?: InfoRow(Icons.Outlined.Place, poi.address.ifBlank { "%.5f, %.5f".format(Locale.US, poi.lat, poi.lon) })
            // The architect row is added only when the field is not null.
            poi.architect?.let { InfoRow(Icons.Rounded.Person, "Архітектор / автор: $it") }

            Spacer(Modifier.height(12.dp))
            Text("Про місце", color = Palette.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            // Опис: з Вікіпедії, інакше власний опис локу
            val body = wikiExtract ?: poi.description
            // There are three outcomes. Text shows when the extract, or else the own description,
            // is not blank. The spinner shows while the extract is still expected. Otherwise a
            // placeholder invites the user to open AR or leave a mood.
            if (body.isNotBlank()) {
                Text(
                    body, color = Palette.ink, fontSize = 15.sp,
                    lineHeight = 22.sp
                )
            } else if (wikiLoading) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("Завантажуємо опис з Вікіпедії…", color = Palette.inkSoft, fontSize = 13.sp)
                }
            } else {
                Text(
                    "Детального опису поки немає. Відкрийте місце в AR, щоб дізнатися більше, або залиште свій настрій.",
                    color = Palette.inkSoft, fontSize = 14.sp
                )
            }
            Spacer(Modifier.height(6.dp))
            // The credit follows the place's source. For OSM places, a note about the Wikipedia
            // description is added only when an extract was actually loaded.
            val srcText = when (poi.source) {
                PoiSource.WIKIPEDIA ->
                    "Джерело: Вікіпедія (CC BY-SA)"
                PoiSource.OSM ->
                    "Дані: © учасники OpenStreetMap (ODbL)" +
                        if (wikiExtract != null) " · опис: Вікіпедія" else ""
                PoiSource.CURATED ->
                    "Кураторський опис AR-простору"
            }
            Text(
                srcText,
                // Рядок джерела веде на місце в OpenStreetMap, якщо є посилання
                modifier = poi.osmUrl?.let {
                    // The credit line becomes clickable only when osmUrl is not null. Otherwise a
                    // plain Modifier is passed and the text is inert.
                    Modifier.clickable { openUrlOnClick(it, context) }
                } ?: Modifier,
                color = Palette.inkSoft, fontSize = 11.sp
            )
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The same discovered set drives the header chip. Here it switches the check icon
                // tint and chooses between the "already found" text and the bonus hint with
                // poi.bonus.
                val done = poi.id in discovered
                Icon(
                    Icons.Rounded.CheckCircle, null, Modifier.size(18.dp),
                    tint = if (done) Palette.green else Palette.line
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    if (done) "Ви вже відкрили цю локацію" else "Відскануйте місце в AR поруч із ним, щоб отримати +${poi.bonus} SMART бонусів",
                    color = Palette.inkSoft, fontSize = 13.sp
                )
            }

            // Соцсекція: мітки спільноти + настрої
            Spacer(Modifier.height(22.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Мітки та настрої", color = Palette.ink, fontSize = 18.sp,
                    fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f)
                )
                // This only flips showMood. The MoodDialog at the end of the function reads it and
                // appears on the next recomposition.
                SmallButton("Залишити", Icons.Rounded.Add, Palette.blue, false) { showMood = true }
            }
            Spacer(Modifier.height(8.dp))
            // info holds the last message from saving a mood or from the mark details dialog. It
            // stays visible until another message replaces it.
            info?.let {
                Text(
                    it,
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(Palette.blueSoft).padding(10.dp),
                    color = Palette.ink, fontSize = 13.sp
                )
                Spacer(Modifier.height(8.dp))
            }
            val myMarks = serverMarks
            // null means the marks are still loading, so neither the banner nor the list shows. An
            // empty list, including the empty list produced by a failed load, shows the first-mark
            // banner.
            if (myMarks != null && myMarks.isEmpty()) {
                Text(
                    "🏅 Тут ще ніхто не залишав міток. Станьте першовідкривачем цього місця — +50 SMART бонусів!",
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                        .background(Palette.gold.copy(alpha = 0.18f)).padding(12.dp),
                    color = Palette.ink, fontSize = 13.sp, lineHeight = 18.sp
                )
                Spacer(Modifier.height(8.dp))
            }
            // Each mark row opens MarkDetailsDialog by setting openMark.
            myMarks?.forEach { m ->
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(RoundedCornerShape(16.dp))
                        .background(Color.White).clickable { openMark = m }.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(m.emoji, fontSize = 26.sp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        // A blank note falls back to the mark's title.
                        Text(m.note.ifBlank { m.title }, color = Palette.ink, fontSize = 14.sp)
                        // The author label is "Ви" for the user's own marks and the author name
                        // otherwise, followed by the date and the visibility emoji.
                        Text(
                            "${m.authorEmoji} ${if (m.mine) "Ви" else m.authorName} · ${m.date} · ${m.visibility.emoji}",
                            color = Palette.inkSoft, fontSize = 11.sp
                        )
                    }
                    if (m.pioneer) PioneerBadge(1)
                }
            }
            // Moods come from the local repository flow and are filtered to this place id.
            val poiMoods = moods.filter { it.poiId == poi.id }
            // The empty message shows only when there are no local moods and the marks are null or
            // empty, so it also shows while the marks are still loading.
            if (poiMoods.isEmpty() && myMarks.isNullOrEmpty()) {
                Text("Поки що немає настроїв — будьте першими!", color = Palette.inkSoft, fontSize = 13.sp)
            }
            poiMoods.forEach { m ->
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(RoundedCornerShape(16.dp))
                        .background(Color.White).padding(12.dp), verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(m.emoji, fontSize = 26.sp)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(m.text.ifBlank { "Без коментаря" }, color = Palette.ink, fontSize = 14.sp)
                        // m.time is passed to Date as epoch milliseconds. The author label is
                        // always "Ви" for these rows.
                        Text("Ви · ${sdf.format(Date(m.time))}", color = Palette.inkSoft, fontSize = 11.sp)
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
            // Відступ від навігаційних кнопок телефона, щоб нижній блок не ховався під ними
            Spacer(Modifier.navigationBarsPadding())
        }
    }

    // A null profile makes the public-marks flag default to true. The save callback can run more
    // than once per save (see saveMood). Each time, it closes the dialog, replaces info and bumps
    // reload.
    if (showMood) MoodDialog(
        poi.name, hasAcc,
        profile?.publicMarksEnabled ?: true,
        { showMood = false },
        { emoji, text, vis ->
            saveMood(app, poi, scope, hasAcc, emoji, text, vis) { message ->
                showMood = false
                info = message
                reload++
            }
        }
    )
    // Dismissing the dialog clears openMark. Its result callback shows the message and bumps
    // reload so the mark list is fetched again.
    openMark?.let { m ->
        MarkDetailsDialog(
            m, app, { openMark = null },
            { info = it; reload++ }
        )
    }
}

private fun positionOf(position: State<LatLon>): LatLon {
    return position.value
}

private fun discoveredOf(discovered: State<Set<String>>): Set<String> {
    return discovered.value
}

private fun moodsOf(moods: State<List<Mood>>): List<Mood> {
    return moods.value
}

private fun showMoodOf(showMood: MutableState<Boolean>): Boolean {
    return showMood.value
}

private fun setShowMood(showMood: MutableState<Boolean>, value: Boolean) {
    showMood.value = value
}

private fun hasAccountOf(hasAccount: State<Boolean>): Boolean {
    return hasAccount.value
}

private fun profileOf(profile: State<Profile>): Profile {
    return profile.value
}

private fun infoOf(info: MutableState<String>): String {
    return info.value
}

internal fun setInfo(info: MutableState<String>, value: String) {
    info.value = value
}

private fun openMarkOf(openMark: MutableState<UserMark?>): UserMark? {
    return openMark.value
}

private fun setOpenMark(openMark: MutableState<UserMark?>, mark: UserMark?) {
    openMark.value = mark
}

internal fun reloadOf(reload: MutableIntState): Int {
    return reload.intValue
}

internal fun setReload(reload: MutableIntState, value: Int) {
    reload.intValue = value
}

private fun serverMarksOf(serverMarks: State<List<UserMark>>): List<UserMark> {
    return serverMarks.value
}

private fun imageOf(image: State<Bitmap?>): Bitmap? {
    return image.value
}

private fun extractOf(extract: State<String?>): String? {
    return extract.value
}

/**
 * Fires an ACTION_VIEW intent for the URL. Only ActivityNotFoundException is caught, so any other
 * exception from startActivity reaches the caller.
 */
private fun openUrl(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        // Немає застосунку для відкриття посилання — мовчки ігноруємо.
    }
}

/**
 * Calls openUrl with the arguments in reverse order. It is internal, so other files in the module
 * can use it from click handlers.
 */
internal fun openUrlOnClick(url: String, context: Context) {
    openUrl(context, url)
}

/**
 * Asks the host to open AR in hologram placement mode for this place's id. This differs from the
 * "Вести в AR" button, which uses FocusPoi.
 */
private fun placeHologram(onOpenAr: (ArIntent) -> Unit, poi: Poi) {
    onOpenAr(ArIntent.PlaceHologramFor(poi.id))
}

private fun selectMark(mark: UserMark, openMark: MutableState<UserMark?>) {
    openMark.value = mark
}

/**
 * Saves the mood locally first, then reports a message that depends on hasAccount. Only when a
 * visibility was chosen does it also pass the same emoji, text and onDone to ShareMarkWithBonus,
 * so onDone can be called a second time.
 */
private fun saveMood(
    app: AppState,
    poi: Poi,
    scope: CoroutineScope,
    hasAccount: Boolean,
    e: String,
    t: String,
    share: MarkVisibility?,
    onDone: (String) -> Unit,
) {
    // The local save comes before onDone, so the reload triggered by onDone runs after the mood is
    // already in the repository.
    app.repo.addMood(poi.id, e, t)
    // This message is reported at once (the caller closes the picker with it), even when sharing
    // later fails; the sharing result then replaces it.
    onDone(
        if (hasAccount)
            "Настрій збережено"
        else
            "Настрій збережено на телефоні. Створіть профіль у «Друзях», щоб ділитися мітками."
    )
    // Надсилаємо на сервер лише тоді, коли обрано видимість.
    if (share != null) ShareMarkWithBonus(scope, app, poi, t, e, share, onDone)
}

/** Напівпрозорий заокруглений ярлик із білим текстом. */
@Composable
private fun Chip(text: String) {
    // RoundedCornerShape(50) uses 50 percent corners, which turns the padded text into a pill.
    // Clipping comes before the background so the fill follows the rounded shape.
    Text(
        text,
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Color.White.copy(alpha = 0.2f))
            .padding(horizontal = 12.dp, vertical = 5.dp),
    )
}

/**
 * Draws one icon and text line for the location and architect rows, with a blue 18 dp icon and 8
 * dp spacing before the text.
 */
@Composable
private fun InfoRow(icon: ImageVector, text: String) {
    Row(
        Modifier.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = Palette.blue, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(text, color = Palette.ink, fontSize = 14.sp)
    }
}
