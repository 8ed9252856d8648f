/*
 * Draws the map screen's marker bitmaps at runtime, opens a walking route in an external maps app,
 * and builds the Compose filter row and the card for the selected POI. The three icon functions
 * share no state: each one creates a fresh ARGB_8888 bitmap and canvas on every call, scales all
 * sizes by display density, and returns a BitmapDrawable to whatever places markers. The
 * composables are stateless and get their data and actions as parameters and lambdas. PoiSheetCard
 * draws its action buttons with SmallButton. MapScreen puts these together around osmdroid's
 * MapView, and mapScreenOnPickAt carries out a point picked on it.
 */
package ua.norsaro.arspace.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Directions
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration
import org.osmdroid.events.DelayedMapListener
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.data.BoardPost
import ua.norsaro.arspace.data.DemoCity
import ua.norsaro.arspace.data.Geo
import ua.norsaro.arspace.data.LatLon
import ua.norsaro.arspace.data.MarkStatus
import ua.norsaro.arspace.data.Poi
import ua.norsaro.arspace.data.PoiCategory
import ua.norsaro.arspace.data.PoiFilter
import ua.norsaro.arspace.data.UserMark
import ua.norsaro.arspace.ui.ar.postIcon
import ua.norsaro.arspace.ui.ar.postSubtitle
import ua.norsaro.arspace.ui.ar.postTitle
import ua.norsaro.arspace.ui.components.BottomBar
import ua.norsaro.arspace.ui.social.MarkDetailsDialog
import ua.norsaro.arspace.ui.social.MarkEditorDialog
import ua.norsaro.arspace.ui.theme.Palette

/** Колір категорії POI. */
fun categoryColor(c: PoiCategory): Color = when (c) {
    // The when is exhaustive, so a new PoiCategory will not compile until it gets a colour here.
    // markerIcon has its own ARGB literals, so a colour change must be made in both places.
    PoiCategory.LANDMARK -> Palette.catModel
    PoiCategory.EVENT -> Color(0xFFFF8A3D)
    PoiCategory.SERVICE -> Palette.green
}

/**
 * Програмний маркер-«краплина» кольору категорії: жовте обведення для
 * відкритих, біле для решти. Малюємо в Bitmap.
 */
fun markerIcon(ctx: Context, cat: PoiCategory, discovered: Boolean): BitmapDrawable {
    // Every size is in dp times density. For example, at density 3 the bitmap is 114×150 px and
    // the head radius is 57 − 9 = 48 px.
    val d = ctx.resources.displayMetrics.density
    val w = (38 * d).toInt()
    val h = (50 * d).toInt()
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val p = Paint(Paint.ANTI_ALIAS_FLAG)
    // cx serves as both the x and the y of the head's centre, which sets the round head at the top
    // with a 3dp margin.
    val cx = w / 2f
    val r = (w / 2f) - 3f * d
    // тінь
    p.color = 0x33000000
    // A small translucent disc near the bottom edge acts as a ground shadow under the tip.
    c.drawCircle(cx, h - 3f * d, 5f * d, p)
    // крапля: коло + зріз донизу
    val path = Path().apply {
        // The head circle and a triangle are joined in one path, so a single drawPath fills both.
        // With the density-3 numbers, the triangle's base runs at y = 57 + 28.8 ≈ 86 from x 30 to
        // 84, and its tip is at y = 138.
        addCircle(cx, cx, r, Path.Direction.CW)
        moveTo(cx - 9f * d, cx + r * 0.6f)
        lineTo(cx, h - 4f * d)
        lineTo(cx + 9f * d, cx + r * 0.6f)
        close()
    }
    // The Paint object is reused, so each step sets its colour before it draws.
    p.color = when (cat) {
        PoiCategory.LANDMARK -> 0xFF2F6BFF.toInt()
        PoiCategory.EVENT -> 0xFFFF8A3D.toInt()
        PoiCategory.SERVICE -> 0xFF16C784.toInt()
    }
    c.drawPath(path, p)
    // обведення для розвіданих
    p.style = Paint.Style.STROKE
    p.strokeWidth = 2.5f * d
    p.color = if (discovered) 0xFFFFC53D.toInt() else android.graphics.Color.WHITE
    // The stroke is centred on radius r − 1.5dp and is 2.5dp wide, so its outer edge lies at r −
    // 0.25dp, just inside the filled head.
    c.drawCircle(cx, cx, r - 1.5f * d, p)
    p.style = Paint.Style.FILL
    p.color = android.graphics.Color.WHITE
    c.drawCircle(cx, cx, 6f * d, p)
    return BitmapDrawable(ctx.resources, bmp)
}

/**
 * Програмний маркер-«мітка» з емодзі по центру: коло з обведенням кольору
 * [ring]; [approx] — бейдж «приблизне місце», [dimmed] — напівпрозорий стан.
 */
fun markIcon(
    ctx: Context, emoji: String, ring: Int, dimmed: Boolean,
    sizeDp: Int = 40, approx: Boolean = false,
): BitmapDrawable {
    // With sizeDp 40 at density 2, the bitmap is 80 px square and r = 40 − 4 = 36 px.
    val d = ctx.resources.displayMetrics.density
    val size = (sizeDp * d).toInt()
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val p = Paint(Paint.ANTI_ALIAS_FLAG)
    val r = size / 2f - 2f * d
    // The shadow is the same disc moved 1.5dp down, so only a thin crescent shows below the ring.
    p.color = 0x44000000                         // тінь
    c.drawCircle(size / 2f, size / 2f + 1.5f * d, r, p)
    p.color = ring
    // The ring colour is drawn as a full disc, and then a dark disc 3dp smaller covers its inside.
    // What remains is a 3dp coloured ring.
    c.drawCircle(size / 2f, size / 2f, r, p)
    p.color = 0xFF0E1830.toInt()
    c.drawCircle(size / 2f, size / 2f, r - 3f * d, p)
    // гліф-емодзі по центру
    p.textSize = 19f * d
    p.textAlign = Paint.Align.CENTER
    p.color = android.graphics.Color.WHITE
    val fm = p.fontMetrics
    // The baseline is shifted so that the glyph is centred vertically. Ascent is negative, so with
    // an ascent of −40 and a descent of 10 the baseline sits 15 px below the centre.
    c.drawText(emoji, size / 2f, size / 2f - (fm.ascent + fm.descent) / 2f, p)
    if (approx) {                                // жовтий бейдж «приблизне місце»
        val br = 8f * d
        p.color = 0xFFFFC53D.toInt()
        // The badge disc of radius 8dp touches the bottom and right edges of the bitmap and
        // overlaps the ring.
        c.drawCircle(size - br, size - br, br, p)
        p.color = 0xFF0E1830.toInt()
        p.textSize = 12f * d
        // The metrics are read again because they depend on the textSize set just above. The older
        // fm would misplace the smaller glyph.
        val fm2 = p.fontMetrics
        c.drawText("≈", size - br, size - br - (fm2.ascent + fm2.descent) / 2f, p)
    }
    val drawable = BitmapDrawable(ctx.resources, bmp)
    // Alpha 140 of 255 (about 55%) fades the whole drawable: ring, emoji and badge.
    if (dimmed) drawable.alpha = 140
    return drawable
}

/** Маркер «я» (синя крапка з обведенням). */
fun meIcon(ctx: Context): BitmapDrawable {
    // The icon is 30dp square. A translucent blue halo fills it, a white disc of 8dp radius sits
    // under a blue dot of 6dp, and this leaves a 2dp white band around the dot.
    val d = ctx.resources.displayMetrics.density
    val s = (30 * d).toInt()
    val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val p = Paint(Paint.ANTI_ALIAS_FLAG)
    p.color = 0x552F6BFF
    c.drawCircle(s / 2f, s / 2f, s / 2f, p)
    p.color = android.graphics.Color.WHITE
    c.drawCircle(s / 2f, s / 2f, 8f * d, p)
    p.color = 0xFF2F6BFF.toInt()
    c.drawCircle(s / 2f, s / 2f, 6f * d, p)
    return BitmapDrawable(ctx.resources, bmp)
}

/**
 * Маршрут пішки: намагаємось відкрити Google Maps у пішохідному режимі (mode=w).
 * Якщо Google Maps відсутній — фолбек на загальний geo:-інтент.
 */
fun openRoute(context: Context, poi: Poi) {
    // setPackage limits the intent to that one app. If the app is not installed, startActivity
    // throws ActivityNotFoundException, and that exception is what starts the fallback.
    val nav = Intent(
        Intent.ACTION_VIEW,
        Uri.parse("google.navigation:q=${poi.lat},${poi.lon}&mode=w"),
    ).setPackage("com.google.android.apps.maps")
    try {
        context.startActivity(nav)
    } catch (e: ActivityNotFoundException) {
        // In the geo: fallback, the name in parentheses labels the pin. Uri.encode escapes spaces
        // and reserved characters so that they cannot break the URI.
        val geo = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("geo:${poi.lat},${poi.lon}?q=${poi.lat},${poi.lon}(${Uri.encode(poi.name)})"),
        )
        try {
            context.startActivity(geo)
        } catch (e2: ActivityNotFoundException) {
            // This is reached only if no app handles the generic geo: intent either. The user then
            // sees a short message, and nothing is thrown.
            Toast.makeText(context, "Не знайдено застосунку карт", Toast.LENGTH_SHORT).show()
        }
    }
}

/** Горизонтальний рядок фільтрів POI. */
@Composable
fun FilterChips(
    current: PoiFilter,
    onSelect: (PoiFilter) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Horizontal scrolling lets the chips run past the screen width instead of being squeezed.
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The chip order follows the declaration order of PoiFilter. The chip that equals current
        // is highlighted, and onSelect only reports a tap, so the caller must pass a new current
        // before the highlight moves.
        PoiFilter.entries.forEach { f ->
            val selected = f == current
            Text(
                text = f.title,
                modifier = Modifier
                    .shadow(if (selected) 6.dp else 2.dp, RoundedCornerShape(50))
                    .clip(RoundedCornerShape(50))
                    .background(if (selected) Palette.blue else Color.White)
                    .clickable { onSelect(f) }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = if (selected) Color.White else Palette.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Картка обраного POI: мініатюра з іконкою категорії, назва й мета,
 * (відстань) + «відкрито», анонс, смужка дій і × у рядку заголовка.
 */
@Composable
fun PoiSheetCard(
    poi: Poi,
    distance: String?,
    discovered: Boolean,
    onDetails: () -> Unit,
    onAr: () -> Unit,
    onRoute: () -> Unit,
    onClose: () -> Unit,
) {
    // A tap anywhere on the card calls onDetails. The close button and the action buttons have
    // their own clickable modifiers, which handle their taps first, so those taps do not also open
    // details.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .shadow(16.dp, RoundedCornerShape(24.dp), spotColor = Color.Black.copy(alpha = 0.08f))
            .clip(RoundedCornerShape(24.dp))
            .background(Color.White)
            .clickable { onDetails() }
            .padding(14.dp),
    ) {
        // ── заголовок: мініатюра + назва/мета + (відстань) + × у колі ──
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(
                        Brush.verticalGradient(listOf(Color(0xFF2B3A4F), Color(0xFF161E2E))),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                androidx.compose.material3.Icon(
                    imageVector = ua.norsaro.arspace.ui.ar.categoryIcon(poi.category),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = Palette.holo,
                )
            }
            Spacer(Modifier.width(14.dp))
            // Weight 1 gives the text column all the leftover width, which keeps the close button
            // pinned to the right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    text = poi.name,
                    color = Palette.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(2.dp))
                // Blank labels are dropped before joining. For example, kindLabel "Church" with a
                // blank yearLabel gives just "Church" and no stray separator.
                val meta = listOf(poi.kindLabel, poi.yearLabel).filter { it.isNotBlank() }.joinToString(" · ")
                Text(
                    text = meta,
                    color = Palette.inkSoft,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // рядок стану: відстань і/або «відкрито»
                if (distance != null || discovered) {
                    Spacer(Modifier.height(2.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (distance != null) {
                            androidx.compose.material3.Icon(
                                imageVector = Icons.Outlined.Place,
                                contentDescription = null,
                                modifier = Modifier.size(13.dp),
                                tint = Palette.mint,
                            )
                            Spacer(Modifier.width(3.dp))
                            Text(
                                text = distance,
                                color = Palette.ink,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // This trailing gap is added whenever a distance is shown, even when
                            // no "discovered" badge follows it.
                            Spacer(Modifier.width(8.dp))
                        }
                        if (discovered) {
                            androidx.compose.material3.Icon(
                                imageVector = Icons.Rounded.CheckCircle,
                                contentDescription = null,
                                modifier = Modifier.size(13.dp),
                                tint = Palette.green,
                            )
                            Spacer(Modifier.width(3.dp))
                            Text(
                                text = "Відкрито",
                                color = Palette.greenDeep,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }
            // The 36dp circular box enlarges the tap target around the 20dp icon, and the clip
            // keeps the touch ripple round.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onClose),
                contentAlignment = Alignment.Center,
            ) {
                androidx.compose.material3.Icon(
                    imageVector = Icons.Rounded.Close,
                    contentDescription = "Закрити",
                    modifier = Modifier.size(20.dp),
                    tint = Palette.inkSoft,
                )
            }
        }

        // ── стислий анонс: переноси рядків замінено на « · », не більше трьох рядків ──
        if (poi.tagline.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = poi.tagline.replace("\n", " · "),
                color = Palette.ink,
                fontSize = 13.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // ── дії: В AR (акцент) · Детальніше · Маршрут ──
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Only "В AR" is filled, which marks it as the main action. "Детальніше" calls the
            // same onDetails as tapping the card.
            SmallButton("В AR", Icons.Outlined.ViewInAr, Palette.mint, filled = true, onClick = onAr)
            SmallButton("Детальніше", null, Palette.blue, filled = false, onClick = onDetails)
            SmallButton("Маршрут", Icons.Outlined.Directions, Palette.inkSoft, filled = false, onClick = onRoute)
        }
    }
}

/**
 * A pill-shaped button with an optional leading icon. When filled, it uses the solid colour with
 * white content. Otherwise it uses a 10% tint of the colour, with the icon and text in the full
 * colour. Clickable comes before padding, so the whole pill responds to taps.
 */
@Composable
fun SmallButton(
    text: String,
    icon: ImageVector?,
    color: Color,
    filled: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (filled) color else color.copy(alpha = 0.1f))
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            androidx.compose.material3.Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (filled) Color.White else color,
            )
            // The gap is added only together with the icon, so a button without an icon has no
            // leading space.
            Spacer(Modifier.width(6.dp))
        }
        Text(
            text = text,
            color = if (filled) Color.White else color,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Екран «Мапа»: osmdroid MapView з місцями поруч (за фільтром категорій), мітками й дописами у
 * видимому вікні та власною позицією. Довге натискання діє за режимом [MapPick]; без режиму —
 * питає, що зробити в цій точці.
 */
@Composable
fun MapScreen(
    app: AppState,
    centerOnUser: Boolean,
    onUserCentered: () -> Unit,
    onPoi: (String) -> Unit,
    onViewInAr: (String) -> Unit,
    onHome: () -> Unit,
    onAr: () -> Unit,
    onOpenFriends: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val position by app.position.collectAsStateWithLifecycle()
    val places by app.places.browse.collectAsStateWithLifecycle()
    val filter by app.filter.collectAsStateWithLifecycle()
    val discovered by app.repo.discovered.collectAsStateWithLifecycle()
    val marks by app.social.mapMarks.collectAsStateWithLifecycle()
    val profile by app.social.profile.collectAsStateWithLifecycle()
    // Read so that hiding an author or strangers redraws the markers through allowed().
    val hidden by app.repo.hiddenAuthors.collectAsStateWithLifecycle()
    val strangers by app.repo.showStrangers.collectAsStateWithLifecycle()

    val pick = remember { mutableStateOf<MapPick?>(null) }
    val boardReload = remember { mutableStateOf(0) }
    val newMarkAt = remember { mutableStateOf<GeoPoint?>(null) }
    val chooseAt = remember { mutableStateOf<GeoPoint?>(null) }
    var box by remember { mutableStateOf<BoundingBox?>(null) }
    var posts by remember { mutableStateOf<List<BoardPost>>(emptyList()) }
    var selected by remember { mutableStateOf<Poi?>(null) }
    var openMark by remember { mutableStateOf<UserMark?>(null) }
    var centered by remember { mutableStateOf(false) }

    val mapView = remember {
        // osmdroid needs its settings loaded and a user agent before the first MapView; tiles are
        // cached in the app's own cache directory.
        val cfg = Configuration.getInstance()
        cfg.load(context, context.getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
        cfg.userAgentValue = context.packageName
        cfg.osmdroidBasePath = File(context.cacheDir, "osmdroid")
        cfg.osmdroidTileCache = File(cfg.osmdroidBasePath, "tiles")
        MapView(context).apply {
            setMultiTouchControls(true)
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            controller.setZoom(16.0)
            val c = app.position.value ?: DemoCity.KYIV.point
            controller.setCenter(GeoPoint(c.lat, c.lon))
            overlays.add(MapEventsOverlay(MapEventsHandler(pick, scope, context, app, boardReload, newMarkAt, chooseAt)))
            addOnFirstLayoutListener { _, _, _, _, _ -> box = boundingBox }
            addMapListener(DelayedMapListener(object : MapListener {
                override fun onScroll(event: ScrollEvent?): Boolean { box = boundingBox; return true }
                override fun onZoom(event: ZoomEvent?): Boolean { box = boundingBox; return true }
            }))
        }
    }
    val observer = remember {
        LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) mapView.onResume()
            if (e == Lifecycle.Event.ON_PAUSE) mapView.onPause()
        }
    }
    MapViewDisposeEffect(lifecycle, observer, mapView)

    // The view's window is taken at once rather than after the map listener's delay.
    fun center(lat: Double, lon: Double) {
        mapView.controller.setCenter(GeoPoint(lat, lon)); centered = true
        if (mapView.isLayoutOccurred) box = mapView.boundingBox
    }

    // Centre once on the first known position, and again when AppRoot asks for it.
    LaunchedEffect(position, centerOnUser) {
        val here = position ?: return@LaunchedEffect
        if (!centered || centerOnUser) center(here.lat, here.lon)
        if (centerOnUser) onUserCentered()
    }
    // One-shot requests from other screens; each is cleared once taken.
    LaunchedEffect(Unit) {
        launch { app.mapFocus.filterNotNull().collect { center(it.lat, it.lon); app.mapFocus.value = null } }
        launch { app.newMarkRequest.collect { if (it) { pick.value = MapPick.NewMark; app.newMarkRequest.value = false } } }
        launch { app.pickHere.collect { if (it) { pick.value = MapPick.SetHere; app.pickHere.value = false } } }
        launch {
            app.placeOnMap.filterNotNull().collect {
                center(it.lat, it.lon); pick.value = MapPick.MovePost(it); app.placeOnMap.value = null
            }
        }
    }
    // Marks and posts of the visible window; places are reloaded when the view moves away.
    LaunchedEffect(box, boardReload.value) {
        val b = box ?: return@LaunchedEffect
        runCatching { app.social.loadMapMarks(b.lonWest, b.latSouth, b.lonEast, b.latNorth) }
        runCatching { app.board.map(b.lonWest, b.latSouth, b.lonEast, b.latNorth) }.onSuccess { posts = it }
        val c = LatLon(b.centerLatitude, b.centerLongitude)
        val loaded = app.places.browseCenter ?: app.position.value
        if (loaded == null || Geo.distance(loaded, c) > 1200.0) runCatching { app.places.loadBrowse(c) }
    }
    LaunchedEffect(places, filter, discovered, marks, posts, position, hidden, strangers) {
        mapView.overlays.removeAll { it is Marker }
        fun add(lat: Double, lon: Double, title: String, icon: BitmapDrawable, tip: Boolean, onTap: () -> Unit) {
            mapView.overlays.add(Marker(mapView).apply {
                setPosition(GeoPoint(lat, lon))
                this.title = title
                this.icon = icon
                setAnchor(Marker.ANCHOR_CENTER, if (tip) Marker.ANCHOR_BOTTOM else Marker.ANCHOR_CENTER)
                setInfoWindow(null)
                setOnMarkerClickListener { _, _ -> onTap(); true }
            })
        }
        places.filter { filter.accepts(it.category) }.forEach { p ->
            add(p.lat, p.lon, p.name, markerIcon(context, p.category, p.id in discovered), true) { selected = p }
        }
        marks.filter { app.repo.allowed(it.authorId, it.mine, it.friend) }.forEach { m ->
            val ring = if (m.mine) 0xFF2F6BFF.toInt() else if (m.friend) 0xFF16C784.toInt() else 0xFFFFC53D.toInt()
            add(m.lat, m.lon, m.title, markIcon(context, m.emoji, ring, m.status != MarkStatus.ACTIVE), false) { openMark = m }
        }
        posts.filter { app.repo.allowed(it.authorId, it.mine, it.friend) }.forEach { p ->
            val ring = if (p.mine) 0xFF2F6BFF.toInt() else 0xFFFF2D95.toInt()
            add(p.lat, p.lon, postTitle(p), markIcon(context, postIcon(p), ring, p.local, 34, p.approx), false) {
                Toast.makeText(context, postTitle(p) + "\n" + postSubtitle(p), Toast.LENGTH_SHORT).show()
            }
        }
        position?.let { add(it.lat, it.lon, "Я тут", meIcon(context), false) {} }
        mapView.invalidate()
    }

    Box(Modifier.fillMaxSize()) {
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
        Column(Modifier.fillMaxWidth().statusBarsPadding()) {
            FilterChips(filter, { app.filter.value = it }, Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            pick.value?.let { m ->
                Row(
                    Modifier.padding(horizontal = 16.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp))
                        .background(Palette.ink.copy(alpha = 0.85f)).padding(start = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        when (m) {
                            MapPick.NewMark -> "Торкніться мапи там, де поставити мітку"
                            MapPick.SetHere -> "Торкніться мапи там, де ви зараз"
                            is MapPick.MoveMark -> "Торкніться нового місця для «${m.mark.title}»"
                            is MapPick.MovePost -> "Торкніться нового місця для «${postTitle(m.post)}»"
                        },
                        color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f),
                    )
                    Box(Modifier.size(40.dp).clickable { pick.value = null }, contentAlignment = Alignment.Center) {
                        androidx.compose.material3.Icon(Icons.Rounded.Close, "Скасувати", tint = Color.White)
                    }
                }
            }
        }
        Column(Modifier.align(Alignment.BottomCenter)) {
            selected?.let { p ->
                PoiSheetCard(
                    poi = p,
                    distance = position?.let { Geo.formatDistance(Geo.distance(it, p.latLon)) },
                    discovered = p.id in discovered,
                    onDetails = { onPoi(p.id) },
                    onAr = { onViewInAr(p.id) },
                    onRoute = { openRoute(context, p) },
                    onClose = { selected = null },
                )
            }
            BottomBar(onHome = onHome, onMap = {}, onScan = onAr, onFriends = onOpenFriends, mapSelected = true)
        }
    }

    chooseAt.value?.let { p ->
        AlertDialog(
            onDismissRequest = { chooseAt.value = null },
            title = { Text("Що зробити тут?") },
            confirmButton = {
                TextButton(onClick = {
                    chooseAt.value = null; pick.value = MapPick.NewMark
                    mapScreenOnPickAt(pick, scope, context, app, boardReload, newMarkAt, p)
                }) { Text("📍 Нова мітка") }
            },
            dismissButton = {
                TextButton(onClick = {
                    chooseAt.value = null; pick.value = MapPick.SetHere
                    mapScreenOnPickAt(pick, scope, context, app, boardReload, newMarkAt, p)
                }) { Text("🧍 Я тут") }
            },
        )
    }
    newMarkAt.value?.let { p ->
        MarkEditorDialog(
            poi = null,
            publicEnabled = profile?.publicMarksEnabled ?: true,
            premoderation = profile?.premoderation ?: true,
            onDismiss = { newMarkAt.value = null },
            onSave = { title, note, emoji, visibility ->
                newMarkAt.value = null
                scope.launch { saveMarkWithBonus(context, app, title, note, emoji, p, visibility) }
            },
        )
    }
    openMark?.let { m ->
        MarkDetailsDialog(
            mark = m, app = app,
            onDismiss = { openMark = null },
            onMessage = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() },
            onShowPoi = onPoi,
            onMove = { pick.value = MapPick.MoveMark(m) },
        )
    }
}

/**
 * Точка [p], обрана на мапі в режимі [pick]: нова мітка, «Я тут» або перенесення мітки чи допису.
 * Режим знімається одразу, тож кожен вибір — одноразовий.
 */
internal fun mapScreenOnPickAt(
    pick: MutableState<MapPick?>,
    scope: CoroutineScope,
    context: Context,
    app: AppState,
    boardReload: MutableState<Int>,
    newMarkAt: MutableState<GeoPoint?>,
    p: GeoPoint,
) {
    val mode = pick.value ?: return
    pick.value = null
    when (mode) {
        MapPick.NewMark -> newMarkAt.value = p
        MapPick.SetHere -> {
            app.repo.setManualHere(LatLon(p.latitude, p.longitude))
            Toast.makeText(context, "Позицію «Я тут» встановлено на 3 години", Toast.LENGTH_SHORT).show()
        }
        is MapPick.MoveMark -> scope.launch {
            val msg = runCatching { app.social.moveMark(mode.mark.id, p.latitude, p.longitude).message }
                .getOrElse { if (it is CancellationException) throw it; it.message ?: "Не вдалося перемістити мітку" }
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
        is MapPick.MovePost -> scope.launch {
            val msg = runCatching { app.board.update(mode.post.id, p.latitude, p.longitude, manual = true); "Місце допису оновлено" }
                .getOrElse { if (it is CancellationException) throw it; it.message ?: "Не вдалося перемістити допис" }
            boardReload.value++
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
