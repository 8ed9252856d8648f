package ua.norsaro.arspace.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.min
import ua.norsaro.arspace.ui.theme.Palette

private val Emerald = Color(0xFF10B981)
private val EmeraldDeep = Color(0xFF059669)
private val MintLight = Color(0xFF6EE7B7)
private val MintPale = Color(0xFFA7F3D0)

@Composable
fun HoloMonument(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // Scale that fits a 128 by 194 design box; e.g. a 256 by 300 canvas gives min(2, 1.546) =
        // 1.546, so height limits it.
        val s = min(size.width / 128f, size.height / 194f)
        // Transforms nest outer to inner: centre the origin, then scale, then shift 16 design
        // units down, so the inner shift is multiplied by s. The monument spans about y -112..79
        // and x -62..62, so the shift moves its middle (about -16.5) onto the canvas centre. With
        // s = 2 on a 256 by 388 canvas, the monument origin lands at (128, 226).
        withTransform({ translate(size.width / 2f, size.height / 2f) }) {
            withTransform({ scale(s, s, Offset.Zero) }) {
                withTransform({ translate(0f, 16f) }) { monument(this) }
            }
        }
    }
}

/** Значок сканування: чотири кутики рамки видошукача й точка в центрі. */
@Composable
fun ScanGlyph(modifier: Modifier = Modifier, color: Color = Color.White, strokeW: Dp = 2.dp) {
    Canvas(modifier = modifier) {
        val w = strokeW.toPx()
        // Insetting by half the stroke and shrinking by a full stroke keeps each stroked corner's
        // outer edge inside the canvas; arms are 30 percent of the shorter side.
        brackets(this, w / 2f, w / 2f, size.width - w, size.height - w, size.minDimension * 0.3f, color, w)
        // With no centre given the dot sits at the canvas centre, and sizing it from the shorter
        // side keeps it round and inside on non-square canvases.
        drawCircle(color, size.minDimension * 0.12f)
    }
}

/** Знак застосунку: [ScanGlyph] на зелено-синьому квадраті із заокругленими кутами. */
@Composable
fun LogoBadge() {
    // The 22 dp glyph centred in the 40 dp badge leaves 9 dp margins; clip comes before background
    // so the gradient fills only the rounded shape.
    Box(
        Modifier.size(40.dp).clip(RoundedCornerShape(12.dp))
            .background(Brush.linearGradient(listOf(Palette.green, Palette.blueDeep))),
        contentAlignment = Alignment.Center,
    ) { ScanGlyph(Modifier.size(22.dp), Color.White, strokeW = 2.2.dp) }
}

@Composable
fun CityArScene(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // Uniform scale into a 320 by 300 design space; e.g. a 640 by 400 canvas gives s = 1.333,
        // a drawn width near 426.7, tx near 106.7 and ty 0.
        val s = min(size.width / 320f, size.height / 300f)
        val tx = (size.width - 320f * s) / 2f
        val ty = (size.height - 300f * s) / 2f
        // Translate before scale so tx and ty stay in pixels while every coordinate in cityScene
        // is in design units.
        withTransform({ translate(tx, ty) }) {
            withTransform({ scale(s, s, Offset.Zero) }) { cityScene(this) }
        }
    }
}

/**
 * Paints back to front with literal design coordinates; later draws cover earlier ones, so
 * reordering calls changes which shapes hide which.
 */
private fun DrawScope.cityScene(scope: DrawScope) {
    // Centre and radius shared by the glow, the clip and the white ring, so all three stay
    // concentric.
    val c = Offset(160f, 152f)
    val r = 128f
    // soft glow behind the circle
    scope.drawCircle(
        brush = Brush.radialGradient(listOf(Color(0x596EE7B7), Color(0x006EE7B7)), center = c, radius = 165f),
        radius = 165f,
        center = c,
    )
    // Rect(c, r) is the square bounding the circle, so the clip is the circle itself and
    // everything in this block is cut to it.
    scope.clipPath(Path().apply { addOval(Rect(c, r)) }) {
        // The rect covers the circle's 32..288 by 24..280 bounds; gradient stops map onto the
        // circle's own height, c.y - r to c.y + r.
        drawRect(
            brush = Brush.verticalGradient(
                0f to Color(0xFFDFF2FF),
                0.55f to Color(0xFFF2FBFF),
                0.72f to Color(0xFFFFF4E6),
                1f to Color(0xFFE3F5EA),
                startY = c.y - r,
                endY = c.y + r,
            ),
            topLeft = Offset(30f, 20f),
            size = Size(260f, 270f),
        )
        // sun
        drawCircle(
            brush = Brush.radialGradient(listOf(Color(0xFFFFF7D6), Color(0x00FFF7D6)), center = Offset(238f, 150f), radius = 52f),
            radius = 52f,
            center = Offset(238f, 150f),
        )
        drawOval(Color.White.copy(alpha = 0.8f), Offset(62f, 72f), Size(64f, 14f))
        drawOval(Color.White.copy(alpha = 0.7f), Offset(214f, 58f), Size(58f, 12f))
        // Palest, farthest row first (seed 3, base y 208), then landmarks, then a darker row at y
        // 226; a given seed always yields the same row.
        buildings(scope, 30f, 292f, 208f, 12f, 30f, 3, Color(0xFFCFE2EA))
        spire(scope, 262f, 208f, 0.8f, Color(0xFFC3D9E3))
        townHall(scope, 78f, 210f, 0.72f, Color(0xFFBDD5DF))
        buildings(scope, 30f, 292f, 226f, 10f, 22f, 11, Color(0xFFA9CBD6))
        church(scope, 226f, 226f, 0.7f, Color(0xFF9FC3CF))
        // Trees at y 232 come before the band starting at y 230, so the band hides their lower
        // parts.
        trees(scope, 26f, 296f, 232f, 5, Color(0xFF9FD8B4), 5f, 9f)
        // ground band and road markings
        drawRect(Color(0xFFCBE8F4), Offset(30f, 230f), Size(260f, 20f))
        drawLine(Color.White, Offset(70f, 238f), Offset(104f, 238f), 1.6f, cap = StrokeCap.Round)
        drawLine(Color.White, Offset(196f, 243f), Offset(236f, 243f), 1.6f, cap = StrokeCap.Round)
        // Larger trees at y 258, then a strip from 254 to 294 that covers their bases and fills
        // the clip to its bottom at 280.
        trees(scope, 26f, 296f, 258f, 9, Color(0xFF7CC99A), 6f, 12f)
        drawRect(Color(0xFF8FD1A7), Offset(30f, 254f), Size(260f, 40f))
    }
    // frame and decorations
    scope.drawCircle(Color.White, radius = r, center = c, style = Stroke(width = 5f))
    // Decorations come after the white ring and outside the clip, so they may overlap the frame or
    // sit beyond it.
    heart(scope, 46f, 88f, 1.7f, EmeraldDeep, 2.6f)
    heart(scope, 290f, 72f, 1.2f, EmeraldDeep, 2.4f)
    leaf(scope, 78f, 40f, -30f, Color(0xFF34D399))
    leaf(scope, 262f, 232f, 150f, Emerald)
    sparkle(scope, 98f, 58f, 1.2f, Color(0xFF34D399))
    sparkle(scope, 300f, 150f, 0.9f, MintLight)
    sparkle(scope, 22f, 190f, 0.8f, MintPale)

    // phone
    val px = 100f; val py = 18f; val pw = 120f; val ph = 264f; val pr = 24f
    // Tilts the phone 6 degrees counter-clockwise about (160, 150); the shadow and screen content
    // turn with it.
    scope.withTransform({ rotate(-6f, pivot = Offset(160f, 150f)) }) {
        // Shadow offset 2 right and 8 down with a corner 2 larger, drawn first so the body covers
        // all but its edge.
        drawRoundRect(Color(0x33064E3B), Offset(px + 2f, py + 8f), Size(pw, ph), CornerRadius(pr + 2f))
        drawRoundRect(Color(0xFF0F1A17), Offset(px, py), Size(pw, ph), CornerRadius(pr))
        // Screen inset is 5 per side and its corner 19 equals pr minus 5, keeping inner and outer
        // corners concentric.
        val scr = Path().apply { addRoundRect(RoundRect(px + 5f, py + 5f, px + pw - 5f, py + ph - 5f, CornerRadius(19f))) }
        // Most screen content uses literals that line up only with px = 100 and py = 18; changing
        // px or py moves the gradient, skyline bounds and bottom bar but not the paths, monument
        // or brackets.
        clipPath(scr) {
            drawRect(
                brush = Brush.verticalGradient(
                    0f to Color(0xFFA9DCFF),
                    0.48f to Color(0xFFE4F5FF),
                    0.56f to Color(0xFFFFF1DC),
                    0.6f to Color(0xFFCDEBD6),
                    1f to Color(0xFF93D1A8),
                    startY = py + 5f, endY = py + ph - 5f,
                ),
                topLeft = Offset(px + 5f, py + 5f), size = Size(pw - 10f, ph - 10f),
            )
            drawOval(Color.White.copy(alpha = 0.85f), Offset(114f, 58f), Size(34f, 8f))
            // Bounds px + 3..px + 117 run 2 units past each screen edge; the clip trims the
            // overhang.
            buildings(scope, px + 3f, px + 117f, 170f, 6f, 16f, 17, Color(0xFFBCD6E0))
            trees(scope, px + 3f, px + 117f, 178f, 31, Color(0xFF8FCFA6), 4f, 7f)
            // Trapezoid 8 wide at y 206 widening to 28 at the screen bottom y 277; its top centre
            // (160, 206) is where the two slanted lines below meet.
            val mDen = Path().apply { moveTo(146f, 277f); lineTo(156f, 206f); lineTo(164f, 206f); lineTo(174f, 277f); close() }
            drawPath(mDen, Color(0xBFF4EFE6))
            val ink = Emerald.copy(alpha = 0.35f)
            drawLine(ink, Offset(px + 5f, 222f), Offset(px + 115f, 222f), 0.8f)
            drawLine(ink, Offset(px + 5f, 238f), Offset(px + 115f, 238f), 0.8f)
            drawLine(ink, Offset(160f, 206f), Offset(110f, 277f), 0.8f)
            drawLine(ink, Offset(160f, 206f), Offset(210f, 277f), 0.8f)
            // At scale 0.6 with origin (160, 164), the small monument spans about x 123..197 and y
            // 97..211, inside the corner marks at x 124..196, y 84..220.
            withTransform({ translate(160f, 164f) }) {
                withTransform({ scale(0.6f, 0.6f, Offset.Zero) }) { monument(this) }
            }
            brackets(scope, 124f, 84f, 72f, 136f, 10f, Color.White, 2f)
            heart(scope, 192f, 112f, 0.9f, Color(0xFFF472B6), 2.2f)
            sparkle(scope, 128f, 78f, 0.6f, Color.White)
            // Bar covers the last 30 units of the screen, y 247..277; the controls below sit on
            // its centre line y 262 at x 130, 160 and 190.
            drawRect(Color(0x2E0F172A), Offset(px + 5f, py + ph - 35f), Size(pw - 10f, 30f))
            // The stroke of width 2.4 on radius 10 has its inner edge at 8.8, leaving a 1.8 gap
            // around the radius 7 dot.
            drawCircle(Color.White, radius = 10f, center = Offset(160f, py + ph - 20f), style = Stroke(width = 2.4f))
            drawCircle(Color.White, radius = 7f, center = Offset(160f, py + ph - 20f))
            drawCircle(Color.White, radius = 6f, center = Offset(130f, py + ph - 20f), style = Stroke(width = 1.6f))
            drawCircle(Color.White, radius = 6f, center = Offset(190f, py + ph - 20f), style = Stroke(width = 1.6f))
            // Pill 145..175 is centred on x 160, 6 units below the screen top at 23.
            drawRoundRect(Color(0xFF0F1A17), Offset(145f, 29f), Size(30f, 9f), CornerRadius(4.5f))
        }
    }

    // floating cards
    card(scope, 20f, 136f, 72f, 28f) {
        // Card does not translate, so content uses absolute coordinates: this circle is 14 in from
        // the card's left edge 20 and on its mid-height 150.
        drawCircle(Color(0xFFFEE2E2), radius = 9f, center = Offset(34f, 150f))
        // At k 0.55 the heart spans about 5.6 either side and y -5.1..4.4 about its centre, inside
        // the radius 9 circle.
        filledHeart(scope, 34f, 150f, 0.55f, Color(0xFFF43F5E))
        drawRoundRect(Color(0xFFCBD5E1), Offset(48f, 147f), Size(32f, 6f), CornerRadius(3f))
    }
    // The pivot (270, 190) is near this card's centre (272, 193), so it tilts roughly in place.
    scope.withTransform({ rotate(5f, pivot = Offset(270f, 190f)) }) {
        card(scope, 236f, 166f, 72f, 54f) {
            // Picture inset 4 from the card's left and top; the gradient runs over absolute y
            // 170..208, covering the 36-high rect.
            drawRoundRect(
                Brush.verticalGradient(listOf(Color(0xFF8EC9FF), Color(0xFFFFD3A8), Color(0xFFFF9F7F)), 170f, 208f),
                Offset(240f, 170f), Size(64f, 36f), CornerRadius(7f),
            )
            val hill = Path().apply {
                moveTo(240f, 200f); cubicTo(254f, 192f, 266f, 196f, 278f, 190f)
                cubicTo(288f, 186f, 298f, 192f, 304f, 190f); lineTo(304f, 206f); lineTo(240f, 206f); close()
            }
            drawPath(hill, Color(0xE64F7A64))
            drawCircle(Color.White.copy(alpha = 0.92f), radius = 8f, center = Offset(272f, 186f))
            // The triangle's centroid is near (271.8, 186), so it looks centred in the circle at
            // (272, 186).
            val tri = Path().apply { moveTo(269.5f, 182f); lineTo(269.5f, 190f); lineTo(276.5f, 186f); close() }
            drawPath(tri, EmeraldDeep)
            // Track 60 long with a 32-long fill drawn over it, so about 53 percent reads as
            // filled.
            drawRoundRect(Color(0xFFE2E8F0), Offset(242f, 211f), Size(60f, 3f), CornerRadius(1.5f))
            drawRoundRect(Emerald, Offset(242f, 211f), Size(32f, 3f), CornerRadius(1.5f))
        }
    }
    card(scope, 222f, 244f, 82f, 26f) {
        drawCircle(Color(0xFFD1FAE5), radius = 8f, center = Offset(235f, 257f))
        drawRoundRect(Color(0xFFCBD5E1), Offset(248f, 254f), Size(46f, 6f), CornerRadius(3f))
    }
}

/**
 * Shadow 4 units lower, then the white face, then content in the same scope. Corner radius is half
 * the height capped at 12: every card here is at least 26 tall, so each gets 12; one under 24 tall
 * would be pill-shaped.
 */
private fun DrawScope.card(scope: DrawScope, x: Float, y: Float, w: Float, h: Float, content: DrawScope.() -> Unit) {
    scope.drawRoundRect(Color(0x1A0F172A), Offset(x, y + 4f), Size(w, h), CornerRadius(min(h / 2f, 12f)))
    scope.drawRoundRect(Color.White, Offset(x, y), Size(w, h), CornerRadius(min(h / 2f, 12f)))
    scope.content()
}

/* ---------- monument ---------- */

private fun monument(scope: DrawScope) {
    // light beam
    val beam = Path().apply {
        // Beam narrows from 68 wide at y 68, the pedestal bottom, to 32 wide at y -112.
        moveTo(-34f, 68f); lineTo(-16f, -112f); lineTo(16f, -112f); lineTo(34f, 68f); close()
    }
    scope.drawPath(beam, Brush.verticalGradient(listOf(MintLight.copy(alpha = 0f), MintLight.copy(alpha = 0.28f), Color(0x8034D399)), startY = -112f, endY = 68f))
    // pedestal
    val pedFill = Color(0x8CECFDF5)
    // Each entry is (left, top, width) to height, centred on x 0; the blocks fill y 0..68 without
    // gaps: 0..8, 8..54, 54..62, 62..68.
    listOf(
        Triple(-30f, 0f, 60f) to 8f,
        Triple(-24f, 8f, 48f) to 46f,
        Triple(-32f, 54f, 64f) to 8f,
        Triple(-40f, 62f, 80f) to 6f,
    ).forEach { (rect, h) ->
        scope.drawRect(pedFill, Offset(rect.first, rect.second), Size(rect.third, h))
        scope.drawRect(Emerald, Offset(rect.first, rect.second), Size(rect.third, h), style = Stroke(width = 1.1f))
    }
    // grid
    val grid = Emerald.copy(alpha = 0.45f)
    // Grid stays inside the tall block (x -24..24, y 8..54).
    listOf(20f, 32f, 44f).forEach { y -> scope.drawLine(grid, Offset(-24f, y), Offset(24f, y), 0.8f) }
    listOf(-12f, 0f, 12f).forEach { x -> scope.drawLine(grid, Offset(x, 8f), Offset(x, 54f), 0.8f) }

    // arms
    val armStroke = Stroke(width = 6f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // Arms are open polylines stroked before the body, so the coat covers their shoulder joints at
    // x ±12, y -74.
    val armR = Path().apply { moveTo(12f, -74f); lineTo(22f, -86f); lineTo(25f, -103f) }
    val armL = Path().apply { moveTo(-12f, -74f); lineTo(-18f, -56f); lineTo(-16f, -44f) }
    // figure silhouette
    val coat = Path().apply {
        // Shoulders at y -78 widen to ±21 at the hem; the hem curve dips to about -25 and the top
        // curve rises to about -79.5.
        moveTo(-12f, -78f); cubicTo(-17f, -76f, -18f, -71f, -18f, -64f); lineTo(-21f, -28f)
        cubicTo(-14f, -24f, 14f, -24f, 21f, -28f); lineTo(18f, -64f); cubicTo(18f, -71f, 17f, -76f, 12f, -78f)
        cubicTo(6f, -80f, -6f, -80f, -12f, -78f); close()
    }
    val legs = Path().apply {
        // Two closed quads in one path, one per leg, from y -31 to the pedestal top at 0; the coat
        // hem covers their tops.
        moveTo(-9f, -31f); lineTo(-10f, 0f); lineTo(-2.5f, 0f); lineTo(-1.5f, -31f); close()
        moveTo(1.5f, -31f); lineTo(2.5f, 0f); lineTo(10f, 0f); lineTo(9f, -31f); close()
    }
    // Wide translucent stroke plus a larger head circle form a glow, drawn first so the solid
    // shapes cover its inner half.
    val glow = Stroke(width = 7f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    scope.drawPath(coat, Color(0x4034D399), style = glow)
    scope.drawCircle(Color(0x4034D399), 11f, Offset(0f, -90f))
    scope.drawPath(armR, MintLight, style = armStroke)
    scope.drawPath(armL, MintLight, style = armStroke)

    // Gradient runs from y -98, just above the head top at -97.5, to the feet at 0, shading all
    // body parts as one.
    val holo = Brush.verticalGradient(listOf(Color(0xF26EE7B7), Color(0x8C10B981)), startY = -98f, endY = 0f)
    val outline = Color(0xFF34D399)
    val thin = Stroke(width = 1.2f, join = StrokeJoin.Round)
    scope.drawPath(legs, holo); scope.drawPath(legs, outline, style = thin)
    // Neck spans y -84..-77, bridging the head bottom at -82.5 and the coat top near -79.5.
    scope.drawRect(holo, Offset(-3.5f, -84f), Size(7f, 7f))
    scope.drawPath(coat, holo); scope.drawPath(coat, outline, style = thin)
    scope.drawCircle(holo, 7.5f, Offset(0f, -90f))
    scope.drawCircle(outline, 7.5f, Offset(0f, -90f), style = thin)
    // Block at x -23..-14, y -50..-38 sits at the left arm's end point (-16, -44); the pale dot
    // below caps the right arm's end (25, -103).
    scope.drawRoundRect(holo, Offset(-23f, -50f), Size(9f, 12f), CornerRadius(1.5f))
    scope.drawCircle(MintPale, 3.2f, Offset(25.5f, -105f))

    // seams
    val seam = Color(0xBFD1FAE5)
    scope.drawLine(seam, Offset(0f, -76f), Offset(0f, -26f), 0.8f)
    scope.drawLine(seam, Offset(-16f, -56f), Offset(16f, -56f), 0.8f)
    scope.drawLine(seam, Offset(-19f, -38f), Offset(19f, -38f), 0.8f)

    // halo rings
    scope.drawOval(Color(0xCC34D399), Offset(-62f, 57f), Size(124f, 22f), style = Stroke(width = 1.4f))
    // Both pedestal rings centre on y 68, the pedestal bottom; the inner ring dashes 4 on, 4 off.
    scope.drawOval(Color(0x8034D399), Offset(-46f, 60.5f), Size(92f, 15f), style = Stroke(width = 1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f))))
    scope.drawOval(Color(0x996EE7B7), Offset(-36f, -46f), Size(72f, 12f), style = Stroke(width = 1f))
}

/* ---------- city geometry helpers ---------- */

private fun buildings(scope: DrawScope, x0: Float, x1: Float, base: Float, min: Float, max: Float, seed: Int, color: Color) {
    // Seeded linear congruential generator local to each call: the same seed always gives the same
    // row, so redraws never shift it. Masking keeps the state below 2^31, so the product fits in a
    // Long.
    var s = seed * 7919L + 17L
    // Returns a value in [0, 0.9999] in steps of 0.0001, from the state's last four decimal
    // digits.
    fun rnd(): Float { s = (s * 1103515245 + 12345) and 0x7fffffff; return (s % 10000) / 10000f }
    var x = x0
    while (x < x1) {
        // Width lies in [8, 20), height in [min, max); rnd values 0.5 and 0.25 with min 12, max 30
        // give a 14 by 16.5 block. Each pass calls rnd four times, so reordering calls changes
        // every row.
        val w = 8f + rnd() * 12f
        val h = min + rnd() * (max - min)
        scope.drawRect(color, Offset(x, base - h), Size(w, h))
        // About half the blocks get a gable whose peak rises 0.42 times the width, e.g. 4.2 on a
        // 10-wide block.
        if (rnd() > 0.5f) {
            val slope = 0.42f
            val gable = Path().apply { moveTo(x, base - h); lineTo(x + w / 2f, base - h - slope * w); lineTo(x + w, base - h); close() }
            scope.drawPath(gable, color)
        }
        // Width is at least 8, so the loop always advances; only a block's start is checked, so
        // the last one may extend past x1.
        x += w + if (rnd() < 0.25f) 2f else 0f
    }
}

private fun trees(scope: DrawScope, x0: Float, x1: Float, base: Float, seed: Int, color: Color, min: Float, max: Float) {
    // Different seed multiplier, so trees and buildings with equal seeds still differ.
    var s = seed * 104729L + 3L
    fun rnd(): Float { s = (s * 1103515245 + 12345) and 0x7fffffff; return (s % 10000) / 10000f }
    var x = x0
    while (x < x1) {
        // Centre sits 0.55 r above base, so each crown dips 0.45 r below it.
        val r = min + rnd() * (max - min)
        scope.drawCircle(color, r, Offset(x, base - r * 0.55f))
        // Step is 0.9 to 1.6 times r, under a diameter, so crowns overlap; each step is at least
        // 0.9 times min, so min must be positive for the loop to end.
        x += r * (0.9f + rnd() * 0.7f)
    }
}

/**
 * With k 0.72 and base 210, the stacked body, two stages and steeple reach a tip near y 125.
 */
private fun townHall(scope: DrawScope, x: Float, base: Float, k: Float, color: Color) {
    scope.drawRect(color, Offset(x - 7f * k, base - 70f * k), Size(14f * k, 70f * k))
    scope.drawRect(color, Offset(x - 5.5f * k, base - 86f * k), Size(11f * k, 16f * k))
    scope.drawRect(color, Offset(x - 3.5f * k, base - 95f * k), Size(7f * k, 9f * k))
    val steeple = Path().apply { moveTo(x - 4f * k, base - 95f * k); lineTo(x, base - 118f * k); lineTo(x + 4f * k, base - 95f * k); close() }
    scope.drawPath(steeple, color)
    scope.drawCircle(Color.White.copy(alpha = 0.55f), 3f * k, Offset(x, base - 62f * k))
}

/**
 * With k 0.8 at base 208, the shaft top is at 150.4 and the tip near 108.8.
 */
private fun spire(scope: DrawScope, x: Float, base: Float, k: Float, color: Color) {
    scope.drawRect(color, Offset(x - 6f * k, base - 72f * k), Size(12f * k, 72f * k))
    val tri = Path().apply { moveTo(x - 6f * k, base - 72f * k); lineTo(x, base - 124f * k); lineTo(x + 6f * k, base - 72f * k); close() }
    scope.drawPath(tri, color)
}

/**
 * Base chord from cx - r to cx + r at y, bulging out then pinching to a point 2.15 r above y.
 */
private fun onion(cx: Float, y: Float, r: Float): Path = Path().apply {
    moveTo(cx - r, y); cubicTo(cx - r, y - r * 1.1f, cx - r * 0.25f, y - r * 1.3f, cx, y - r * 2.15f)
    cubicTo(cx + r * 0.25f, y - r * 1.3f, cx + r, y - r * 1.1f, cx + r, y); close()
}

/**
 * Main dome tip reaches 61.2 k above base; the rod from 60 k to 68 k overlaps it. Side towers at x
 * ± 13.5 k take radius 4 k domes.
 */
private fun church(scope: DrawScope, x: Float, base: Float, k: Float, color: Color) {
    scope.drawRect(color, Offset(x - 18f * k, base - 30f * k), Size(36f * k, 30f * k))
    scope.drawRect(color, Offset(x - 7f * k, base - 44f * k), Size(14f * k, 14f * k))
    scope.drawPath(onion(x, base - 44f * k, 8f * k), color)
    scope.drawRect(color, Offset(x - 0.6f * k, base - 68f * k), Size(1.2f * k, 8f * k))
    scope.drawRect(color, Offset(x - 17f * k, base - 37f * k), Size(7f * k, 7f * k))
    scope.drawPath(onion(x - 13.5f * k, base - 37f * k, 4f * k), color)
    scope.drawRect(color, Offset(x + 10f * k, base - 37f * k), Size(7f * k, 7f * k))
    scope.drawPath(onion(x + 13.5f * k, base - 37f * k, 4f * k), color)
}

/**
 * Point at cy + 8 k, notch at cy - 5 k, lobes up to about cy - 9.3 k and about 10 k either side.
 */
private fun heartPath(cx: Float, cy: Float, k: Float): Path = Path().apply {
    moveTo(cx, cy + 8f * k)
    cubicTo(cx - 7f * k, cy + 3f * k, cx - 11f * k, cy - 2f * k, cx - 10f * k, cy - 6f * k)
    cubicTo(cx - 9f * k, cy - 10f * k, cx - 3f * k, cy - 11f * k, cx, cy - 5f * k)
    cubicTo(cx + 3f * k, cy - 11f * k, cx + 9f * k, cy - 10f * k, cx + 10f * k, cy - 6f * k)
    cubicTo(cx + 11f * k, cy - 2f * k, cx + 7f * k, cy + 3f * k, cx, cy + 8f * k)
    close()
}

/**
 * Outline and filled hearts share heartPath, so changing it changes both.
 */
private fun heart(scope: DrawScope, cx: Float, cy: Float, k: Float, color: Color, width: Float) {
    scope.drawPath(heartPath(cx, cy, k), color, style = Stroke(width = width, cap = StrokeCap.Round, join = StrokeJoin.Round))
}

private fun filledHeart(scope: DrawScope, cx: Float, cy: Float, k: Float, color: Color) {
    scope.drawPath(heartPath(cx, cy, k), color)
}

private fun leaf(scope: DrawScope, x: Float, y: Float, degrees: Float, color: Color) {
    // Pivoting on the stem end (x, y) turns the 28-long leaf about that point; the vein stops 3
    // short of each end.
    scope.withTransform({ rotate(degrees, pivot = Offset(x, y)) }) {
        val l = Path().apply {
            moveTo(x, y); cubicTo(x + 6f, y - 8f, x + 20f, y - 9f, x + 28f, y)
            cubicTo(x + 20f, y + 9f, x + 6f, y + 8f, x, y); close()
        }
        drawPath(l, color)
        drawLine(Color.White.copy(alpha = 0.55f), Offset(x + 3f, y), Offset(x + 25f, y), 1f, cap = StrokeCap.Round)
    }
}

private fun sparkle(scope: DrawScope, x: Float, y: Float, k: Float, color: Color) {
    // Four tips 7 k from (x, y); control points 1 k and 2 k from the centre pinch the sides
    // inward.
    val p = Path().apply {
        moveTo(x, y - 7f * k); cubicTo(x + 1f * k, y - 2f * k, x + 2f * k, y - 1f * k, x + 7f * k, y)
        cubicTo(x + 2f * k, y + 1f * k, x + 1f * k, y + 2f * k, x, y + 7f * k)
        cubicTo(x - 1f * k, y + 2f * k, x - 2f * k, y + 1f * k, x - 7f * k, y)
        cubicTo(x - 2f * k, y - 1f * k, x - 1f * k, y - 2f * k, x, y - 7f * k); close()
    }
    scope.drawPath(p, color)
}

private fun brackets(scope: DrawScope, x: Float, y: Float, w: Float, h: Float, l: Float, color: Color, width: Float) {
    val st = Stroke(width = width, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // One L per corner with arms of length l; each moveTo starts a new subpath so corners stay
    // unjoined. If l exceeds half of w or h, adjacent arms overlap.
    val p = Path().apply {
        moveTo(x, y + l); lineTo(x, y); lineTo(x + l, y)
        moveTo(x + w - l, y); lineTo(x + w, y); lineTo(x + w, y + l)
        moveTo(x + w, y + h - l); lineTo(x + w, y + h); lineTo(x + w - l, y + h)
        moveTo(x + l, y + h); lineTo(x, y + h); lineTo(x, y + h - l)
    }
    scope.drawPath(p, color, style = st)
}
