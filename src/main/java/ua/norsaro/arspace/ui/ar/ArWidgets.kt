/*
 * Compose widgets for an AR screen: a radar, map pins, an info card, a bonus toast, a scanner
 * overlay, a coverage ring and a rotating point-cloud preview. Radar, pin, scanner and preview
 * motion comes from each widget's own infinite transition, read while drawing or composing, so no
 * animation state is shared between widgets. Pins are meant to be positioned with
 * anchorBottomCenter, which puts the bottom-centre of the content at a given point. A ScanCloud
 * passes through prepare into a normalized PreparedCloud, cached per cloud, and CloudPreview
 * rotates and projects it on every frame.
 */
package ua.norsaro.arspace.ui.ar

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.LocalCafe
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import ua.norsaro.arspace.ar.RadarBlip
import ua.norsaro.arspace.data.BonusEvent
import ua.norsaro.arspace.data.PoiCategory
import ua.norsaro.arspace.scan.ScanCloud
import ua.norsaro.arspace.ui.components.PulsingDot
import ua.norsaro.arspace.ui.theme.Palette
import ua.norsaro.arspace.ui.theme.glass

/** Розміщує вміст так, щоб його низ-центр припадав на точку ([x], [y]). */
fun Modifier.anchorBottomCenter(x: Float, y: Float): Modifier = layout { measurable, constraints ->
    val p = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
    // Minimum constraints are relaxed to zero so the content keeps its natural size, and the
    // layout reports that same size. The offset places its bottom-centre on (x, y): a 40×80 px
    // child anchored at (200, 300) is placed at (180, 220).
    layout(p.width, p.height) {
        p.place((x - p.width / 2f).roundToInt(), (y - p.height).roundToInt())
    }
}

/** Круглий радар: обертовий промінь, мітка півночі, POI відносно курсу
 *  та [blips] — LiDAR-блоби в локальній рамці телефона. */
@Composable
fun Radar(heading: Float?, pois: List<RadarPoi>, blips: List<RadarBlip>, modifier: Modifier = Modifier, rangeM: Float = 600f) {
    // sweep runs linearly from 0 to 360 every 3200 ms and restarts, which turns the beam clockwise
    // once per cycle.
    val t = rememberInfiniteTransition(label = "radar")
    val sweep by t.animateFloat(
        0f,
        360f,
        infiniteRepeatable(tween(3200, easing = LinearEasing)),
        label = "sweep",
    )
    Box(modifier.size(112.dp), contentAlignment = Alignment.TopStart) {
        Canvas(Modifier.fillMaxSize()) {
            // r is half the smaller side, so the disk fits a non-square canvas; tl and diam give
            // the bounding square that every arc below draws into.
            val r = min(size.width, size.height) / 2f
            val c = center
            val tl = Offset(c.x - r, c.y - r)
            val diam = Size(2 * r, 2 * r)
            // Напівпрозорий диск-підкладка.
            drawCircle(
                Brush.radialGradient(listOf(Color(0xF0164B35), Color(0xF0081611)), center = c, radius = r),
                r,
                c,
            )
            // Концентричні кільця відстані — ледь видимі.
            for (k in 1..3) drawCircle(
                color = Color(0x4433FF99),
                radius = r * k / 3f,
                center = c,
                style = Stroke(width = 1.dp.toPx()),
            )
            // Хрест осей — тонкий.
            drawLine(Color(0x2233FF99), Offset(c.x - r, c.y), Offset(c.x + r, c.y), 1.dp.toPx())
            // The view sector drawn next spans -120° to -60° in Compose angles (0° at 3 o'clock,
            // clockwise), which is ±30° around straight up.
            drawLine(Color(0x2233FF99), Offset(c.x, c.y - r), Offset(c.x, c.y + r), 1.dp.toPx())

            // Зона огляду — сектор ±30° по курсу телефона.
            drawArc(
                Color.White.copy(alpha = 0.07f),
                -120f,
                60f,
                useCenter = true,
                topLeft = tl,
                size = diam,
            )

            // Обертовий промінь: градієнт від прозорого до яскравого на самому кінці.
            withTransform({ rotate(sweep - 90f, c) }) {
                // The beam line is drawn toward +x, so rotating by sweep − 90° points it straight
                // up at sweep 0. The arc covers 300°..360° and its sweep-gradient stops 0.82..1
                // (about 295°..360°) put the bright part at the beam line, with the fade trailing
                // counter-clockwise behind it.
                drawArc(
                    Brush.sweepGradient(
                        0f to Color.Transparent,
                        0.82f to Color.Transparent,
                        1f to Color(0xAA3DFF9A),
                        center = c,
                    ),
                    300f,
                    60f,
                    useCenter = true,
                    topLeft = tl,
                    size = diam,
                )
                // Чітка лінія променя.
                drawLine(Color(0xCC6BFFB5), c, Offset(c.x + r, c.y), 1.5f.dp.toPx())
            }

            // Червона мітка півночі.
            if (heading != null) {
                // Bearings map to screen as clockwise from up, x = sin, y = −cos. Negating the
                // heading puts north opposite the turn: at heading 90 the marker sits at the left
                // edge, inset 7 dp from the rim.
                val a = Math.toRadians(-heading.toDouble())
                val rr = r - 7.dp.toPx()
                drawCircle(
                    Palette.danger,
                    3.dp.toPx(),
                    Offset(
                        c.x + (sin(a) * rr).toFloat(),
                        c.y - (cos(a) * rr).toFloat(),
                    ),
                )
            }

            // POI: азимут відносно курсу, відстань обмежена [rangeM].
            for (p in pois) {
                // With no heading the offset is 0, so POIs are placed by absolute bearing with
                // north up.
                val rel = p.bearingDeg - (heading ?: 0f)
                // Distance is scaled so rangeM lands at 0.9r and anything farther is clamped
                // there. With rangeM 600, 300 m gives 0.45r, and 1200 m still gives 0.9r.
                val d = (p.distanceM / rangeM).coerceAtMost(1.0) * r * 0.9
                val a = Math.toRadians(rel)
                // Same clockwise-from-up mapping as the north marker, so POI angles and the north
                // marker share one convention.
                val pos = Offset(c.x + (sin(a) * d).toFloat(), c.y - (cos(a) * d).toFloat())
                drawCircle(if (p.highlighted) Palette.gold else Color(0xFF7CFFC4), 3.dp.toPx(), pos)
            }

            // LiDAR-блоби: масштаб 0.9r на 10 м, «вгору» = вперед;
            // дальші притискаються до краю радара.
            val sc = r * 0.9f / 10f
            // sc maps 10 m to 0.9r. Blips are not rotated by heading: rightM goes right and
            // forwardM goes up, because they are already in the phone frame.
            for (b in blips) {
                var x = b.rightM * sc
                var y = -b.forwardM * sc
                val len = hypot(x, y)
                val lim = r * 0.92f
                if (len > lim) {
                    // Blips beyond 0.92r are pulled to the rim along their own direction. With r =
                    // 100 px (sc = 9 px/m), a blip 20 m ahead gives y = −180, which is scaled to
                    // −92.
                    x *= lim / len; y *= lim / len
                }
                drawCircle(Palette.holo, 3.5f.dp.toPx(), Offset(c.x + x, c.y + y))
            }

            drawCircle(Color.White, 3.dp.toPx(), c)
            // The rim radius is reduced by half the 1.5 dp stroke, so the stroke's outer edge lies
            // on r.
            drawCircle(Color(0x8833FF99), r - 0.75f.dp.toPx(), c, style = Stroke(1.5f.dp.toPx()))
        }
        // Зелений пульсуючий індикатор.
        PulsingDot(
            Palette.greenLight,
            Modifier
                .align(Alignment.TopEnd)
                .padding(top = 6.dp, end = 6.dp),
        )
    }
}

/** Пін у AR: плашка з іконкою на тонкому штифті з точкою внизу, повільно
 *  погойдується. Підпис показується, лише коли [label] задано. */
@Composable
fun StarPin(
    label: String?,
    selected: Boolean,
    modifier: Modifier = Modifier,
    accent: Color = Palette.holo,
    icon: ImageVector = Icons.Rounded.Star,
    onClick: () -> Unit,
) {
    val t = rememberInfiniteTransition(label = "pin")
    // bob eases from 0 to 1 over 1600 ms and back, because of the reverse repeat mode.
    val bob by t.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(1600), RepeatMode.Reverse),
        label = "bob",
    )
    // With anchorBottomCenter, the column's bottom (the dot below) is the anchor point, so the
    // label and badge grow upward from it.
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // Підпис — лише коли [label] задано.
        if (label != null) {
            Text(
                label,
                modifier = Modifier
                    .widthIn(max = 150.dp)
                    .glass(RoundedCornerShape(50))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
            )
            // The spacer lives inside the label branch, so an unlabeled pin has no gap above the
            // badge.
            Spacer(Modifier.height(4.dp))
        }
        // Плашка з іконкою: на виділеному — блакитний градієнт і більший розмір,
        // інакше — відтінок [accent].
        val shape = RoundedCornerShape(11.dp)
        // Selected pins ignore accent in the badge fill; the stem and dot still use it.
        val cols = if (selected) {
            listOf(Color(0xFF7FD6FF), Color(0xFF2F8BFF))
        } else {
            listOf(accent.copy(alpha = 0.55f), Color(0x882F6BFF))
        }
        // Bottom padding grows by bob×4 dp while the stem below shrinks by the same amount, so the
        // total column height stays constant and the anchored dot does not move. Only a gap of up
        // to 4 dp opens between badge and stem.
        Box(
            Modifier
                .padding(bottom = (bob * 4).dp)
                .size(if (selected) 44.dp else 38.dp)
                .clip(shape)
                .background(Brush.verticalGradient(cols))
                .border(1.5.dp, Color.White.copy(alpha = 0.85f), shape)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // The label doubles as the icon's content description and is null when no label is
            // shown.
            Icon(icon, label, Modifier.size(22.dp), tint = Color.White)
        }
        // Тонкий штифт від плашки до точки внизу.
        Box(
            Modifier
                .width(2.dp)
                .height((30 - bob * 4).dp)
                .background(
                    Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.9f), accent.copy(alpha = 0.2f))),
                ),
        )
        Box(Modifier.size(7.dp).clip(CircleShape).background(accent))
    }
}

/** Скляна інфо-картка: заголовок, текст, дії та кнопка закриття. */
@Composable
fun InfoCard(title: String, body: String, modifier: Modifier = Modifier, actions: @Composable () -> Unit, onClose: () -> Unit) {
    // The fixed 240 dp width means long titles and bodies wrap instead of widening the card.
    Column(
        modifier
            .width(240.dp)
            .glass(RoundedCornerShape(20.dp))
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // weight(1f) gives the title all the width left after the close mark, keeping the mark
            // at the right edge.
            Text(
                title,
                Modifier.weight(1f),
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 21.sp,
            )
            // Clip comes before clickable, so the ripple is circular. Padding comes after it, so
            // the padded area is part of the touch target.
            Text(
                "✕",
                Modifier
                    .clip(CircleShape)
                    .clickable(onClick = onClose)
                    .padding(start = 8.dp, bottom = 4.dp),
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 14.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(body, color = Color(0xFFD2DAEC), fontSize = 12.sp, lineHeight = 17.sp)
        Spacer(Modifier.height(12.dp))
        // The caller's actions slot is composed last, under the body text, inside the same card
        // padding.
        actions()
    }
}

/** Іконка для категорії POI. */
fun categoryIcon(c: PoiCategory) = when (c) {
    // As an expression, when must cover every PoiCategory value, so a new category needs a branch
    // here before the code compiles.
    PoiCategory.LANDMARK -> Icons.Outlined.AccountBalance
    PoiCategory.EVENT -> Icons.Outlined.StarOutline
    PoiCategory.SERVICE -> Icons.Outlined.LocalCafe
}

/** Бонус-плашка: іконка в колі, сума та підписи; колекційна подія має
 *  власні кольори й розкладку тексту. */
@Composable
fun BonusToast(event: BonusEvent, modifier: Modifier = Modifier) {
    // isCollection selects the background gradient, the icon circle, the icon and its tint, and
    // which text layout follows.
    val shape = RoundedCornerShape(18.dp)
    Row(
        modifier
            .clip(shape)
            .background(
                Brush.linearGradient(
                    if (event.isCollection) {
                        listOf(Color(0xF02A3558), Color(0xE6141B30))
                    } else {
                        listOf(Color(0xE61DBF7E), Color(0xD90A7A52))
                    },
                ),
            )
            .border(1.dp, Color.White.copy(alpha = 0.35f), shape)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(if (event.isCollection) Palette.gold else Color.White.copy(alpha = 0.22f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (event.isCollection) Icons.Rounded.EmojiEvents else Icons.Rounded.Star,
                null,
                Modifier.size(22.dp),
                tint = if (event.isCollection) Palette.ink else Color.White,
            )
        }
        Spacer(Modifier.width(10.dp))
        // Text is capped at 190 dp wide, so long subtitles wrap rather than stretching the toast.
        Column(Modifier.widthIn(max = 190.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            if (event.isCollection) {
                // Колекційна подія: назва, підпис і сума бонусів.
                Text(
                    event.title.uppercase(),
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(event.subtitle, color = Color.White.copy(alpha = 0.85f), fontSize = 11.sp, lineHeight = 14.sp)
                // Collection events show the amount last, with a suffix, in gold.
                Text(
                    "+${event.amount} SMART бонусів",
                    color = Palette.gold,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            } else {
                // Plain events lead with a large amount, followed by the uppercased title and the
                // subtitle.
                Text(
                    "+${event.amount}",
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.ExtraBold,
                    lineHeight = 26.sp,
                )
                Text(
                    event.title.uppercase(),
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = .6.sp,
                )
                Text(
                    event.subtitle,
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 10.sp,
                    lineHeight = 13.sp,
                )
            }
        }
    }
}

/** Оверлей сканера: 4 кутові брекети навколо рамки та сканлайн,
 *  що їде вгору-вниз (туди-сюди). */
@Composable
fun ScanSweepOverlay(modifier: Modifier = Modifier) {
    val tr = rememberInfiniteTransition(label = "sweep")
    // t goes linearly from 0 to 1 in 1400 ms and then back, so the scanline travels down and
    // returns up.
    val t by tr.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Reverse),
        label = "t",
    )
    Canvas(modifier.fillMaxSize()) {
        // The frame spans 15%..72% of the height, inset 34 dp on each side. Brackets are 4 dp
        // thick with 46 dp arms.
        val m = 34.dp.toPx()
        val top = size.height * 0.15f
        val bottom = size.height * 0.72f
        val left = m
        val right = size.width - m
        val sw = 4.dp.toPx()
        val l = 46.dp.toPx()
        val col = Palette.holo
        // 4 брекети (L-кути)
        fun corner(x: Float, y: Float, dx: Float, dy: Float) {
            drawLine(col, Offset(x, y), Offset(x + dx * l, y), sw, cap = StrokeCap.Round)
            drawLine(col, Offset(x, y), Offset(x, y + dy * l), sw, cap = StrokeCap.Round)
        }
        corner(left, top, 1f, 1f)
        corner(right, top, -1f, 1f)
        corner(left, bottom, 1f, -1f)
        corner(right, bottom, -1f, -1f)
        // сканлайн туди-сюди
        val y = top + (bottom - top) * t
        // The glow band extends 70 dp on each side of the line, with its gradient peaking at the
        // line.
        val band = 70.dp.toPx()
        drawRect(
            Brush.verticalGradient(listOf(Color.Transparent, col.copy(alpha = 0.32f), Color.Transparent), y - band, y + band),
            topLeft = Offset(left, y - band),
            size = Size(right - left, band * 2),
        )
        drawLine(col, Offset(left, y), Offset(right, y), 2.dp.toPx())
        // сітка крапок, що проступає біля сканлайну
        val step = 26.dp.toPx()
        // Grid points start half a step in from the frame edges and repeat every 26 dp while still
        // inside the frame.
        var gy = top + step / 2f
        while (gy < bottom) {
            // Dot opacity falls linearly from 1 at the scanline to 0 at 2.2 bands (154 dp). A row
            // 77 dp away gets 0.5, which draws at alpha 0.175.
            val fall = (1f - kotlin.math.abs(gy - y) / (2.2f * band)).coerceIn(0f, 1f)
            // Rows outside the falloff are skipped whole, with no per-dot work.
            if (fall > 0f) {
                var gx = left + step / 2f
                while (gx < right) {
                    drawCircle(Color.White.copy(alpha = fall * 0.35f), 1.5f.dp.toPx(), Offset(gx, gy))
                    gx += step
                }
            }
            gy += step
        }
    }
}

/** Прогрес-кільце покриття: по сегменту на кожен ракурс — зелений = отриманий,
 *  сірий = ще ні. Порожній список нічого не малює. */
@Composable
fun CoverageRing(coverage: List<Boolean>, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val n = coverage.size
        if (n == 0) return@Canvas
        val sw = 7.dp.toPx()
        // The radius is inset by a full stroke width, so the centred stroke stays inside the
        // canvas.
        val r = min(size.width, size.height) / 2f - sw
        // Each view gets 360/n degrees, starting at 12 o'clock and going clockwise, with a 3° gap.
        // For n = 8, segment i starts at −88.5 + 45i and sweeps 42°.
        val seg = 360f / n
        for (i in 0 until n) {
            drawArc(
                color = if (coverage[i]) Palette.greenLight else Color.White.copy(alpha = 0.18f),
                startAngle = -90f + i * seg + 1.5f,
                sweepAngle = seg - 3f,
                useCenter = false,
                topLeft = Offset(center.x - r, center.y - r),
                size = Size(r * 2, r * 2),
                style = Stroke(width = sw),
            )
        }
    }
}

// ── 3D-прев'ю хмари точок: координати нормалізуються в [-1, 1],
//     хмара повільно обертається навколо Y.

/** Попередньо підготовлена хмара 3D-об'єкта: точки + кольори. */
private class PreparedCloud(val x: FloatArray, val y: FloatArray, val z: FloatArray, val c: Array<Color>)

/**
 * The cloud is centred on its bounding-box midpoint and divided by half the largest extent, so
 * every coordinate lands in [-1, 1] with the aspect ratio kept. For x 0..4, y 0..2, z 0..1, ext is
 * 2 and the point (4, 2, 1) becomes (1, 0.5, 0.25).
 */
private fun prepare(cloud: ScanCloud): PreparedCloud {
    val n = cloud.size
    val cx = (cloud.minX + cloud.maxX) / 2
    val cy = (cloud.minY + cloud.maxY) / 2
    val cz = (cloud.minZ + cloud.maxZ) / 2
    /**
     * The 0.001 floor keeps a single-point or flat cloud from dividing by zero.
     */
    val ext = max(max(cloud.width, cloud.height), cloud.depth).coerceAtLeast(0.001f) / 2f
    val x = FloatArray(n); val y = FloatArray(n); val z = FloatArray(n); val c = Array(n) { Color.White }
    /**
     * xyz is read as interleaved triples and rgb as one ARGB Int per point. They must hold at
     * least 3×size and size entries, or indexing throws.
     */
    for (i in 0 until n) {
        x[i] = (cloud.xyz[i * 3] - cx) / ext
        y[i] = (cloud.xyz[i * 3 + 1] - cy) / ext
        z[i] = (cloud.xyz[i * 3 + 2] - cz) / ext
        c[i] = Color(cloud.rgb[i])
    }
    return PreparedCloud(x, y, z, c)
}

/** Хмара точок, що обертається навколо Y, з легким нахилом і затемненням
 *  за глибиною. [holo]=true — один голо-колір замість кольорів точок. */
@Composable
fun CloudPreview(cloud: ScanCloud?, modifier: Modifier = Modifier, holo: Boolean = false) {
    val t = rememberInfiniteTransition(label = "cloud")
    // The preview makes one full turn every 14 s, linearly.
    val angle by t.animateFloat(
        0f,
        360f,
        infiniteRepeatable(tween(14_000, easing = LinearEasing)),
        label = "a",
    )
    // Normalization reruns only when cloud changes, not on each animation frame.
    val prepared = remember(cloud) { cloud?.let(::prepare) }
    Canvas(modifier) {
        // A null cloud draws nothing.
        val p = prepared ?: return@Canvas
        val a = Math.toRadians(angle.toDouble())
        val ca = cos(a).toFloat()
        val sa = sin(a).toFloat()
        val scale = min(size.width, size.height) * 0.42f
        val cx0 = size.width / 2f
        val cy0 = size.height / 2f
        // Dots scale with the view but never shrink below 1.2 dp.
        val dot = max(1.2f.dp.toPx(), 0.012f * scale)
        for (i in p.x.indices) {
            // rx and rz are a rotation about the Y axis by angle, applied in normalized space
            // before scaling.
            val rx = p.x[i] * ca - p.z[i] * sa
            val rz = p.x[i] * sa + p.z[i] * ca
            val sx = cx0 + rx * scale
            // Y is flipped because screen y grows downward. Adding 0.18·rz shifts points
            // vertically by depth, which gives the slight tilt.
            val sy = cy0 - p.y[i] * scale + rz * scale * 0.18f
            // Depth maps to brightness: rz = −1 gives 0.55 and rz = 1 gives 1.0. The clamp to
            // 0.3..1 covers rotated corners, where rz can reach about ±1.41.
            val shade = (0.55f + 0.45f * ((rz + 1f) / 2f)).coerceIn(0.3f, 1f)
            // In holo mode, shading scales the alpha of a single colour instead of each point's
            // own colour.
            val col = if (holo) Palette.holo.copy(alpha = 0.75f * shade) else p.c[i].copy(alpha = shade)
            drawCircle(col, dot, Offset(sx, sy))
        }
    }
}
