/*
 * Builds the Compose overlay pieces of the AR screen: a glass side rail of icon buttons, a
 * navigation pill that shows distance and turn direction to a target, and a step-by-step
 * onboarding tour. The tour is driven by AR_TIPS. CoachMarks takes the tip at index step, looks up
 * the screen rectangle stored under that tip's key, and cuts a highlighted hole around it in a dim
 * overlay. The caller owns the step counter and the rectangles, and CoachMarks only reports Next
 * and Skip through callbacks. NavPill turns a NavHud into text with turnHint and rotates its arrow
 * by the same relative angle.
 */
package ua.norsaro.arspace.ui.ar

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Navigation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import ua.norsaro.arspace.ar.NavHud
import ua.norsaro.arspace.ar.NavTarget
import ua.norsaro.arspace.data.Geo
import ua.norsaro.arspace.ui.components.PillButton
import ua.norsaro.arspace.ui.theme.Palette
import ua.norsaro.arspace.ui.theme.glass

/**
 * Ordered tour content. Each entry's first string is the key CoachMarks looks up in its rects map,
 * so a caller must report a rect under "top", "rail" or "bottom" for the highlight to appear. List
 * order sets the step numbers, and the list size drives the "n/total" label and the progress dots.
 */
val AR_TIPS = listOf(
    TipStep(
        "top", "Радар і підказки",
        "Радар угорі показує, що навколо: зелені точки — цікаві місця, " +
            "блакитні — ваші AR-об'єкти, золота — ціль навігації. Мітки " +
            "місць з'являються прямо в камері — торкніться, щоб дізнатися " +
            "більше. «?» ліворуч — ці підказки ще раз."
    ),
    TipStep(
        "rail", "Права панель",
        "«Створити» — малюнок у повітрі, вікно з відео чи музикою, 3D-об'єкти. " +
            "«Поруч» — дописи й місця навколо: тип і відстань, а «Вести» покаже " +
            "стрілки до них прямо в камері. «Чисто» — лише камера й AR, без кнопок."
    ),
    TipStep(
        "bottom", "Внизу",
        "Зелена кнопка — розпізнати будівлю чи предмет перед вами. " +
            "«Карта» — усі місця й дописи, «Друзі» — AR-дошка й налаштування. " +
            "Збережене з'являється в AR, лише коли ви фізично поруч (до 50 м) " +
            "і GPS точний — без стрибків."
    )
)

/** Один пункт плавучої панелі AR-кнопок. */
@Composable
fun RailItem(
    icon: ImageVector,
    label: String,
    tint: Color = Color.White,
    selected: Boolean = false,
    badge: Int = 0,
    onClick: () -> Unit
) {
    // The clip comes before clickable so the press ripple follows the rounded shape, and the fixed
    // 60dp width keeps every rail item the same size.
    Column(
        modifier = Modifier
            .width(60.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 3.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // TopStart box whose only purpose is to let the badge be aligned TopEnd over the icon
        // circle.
        Box(contentAlignment = Alignment.TopStart) {
            // When selected, the green gradient is used and the icon is forced to white, so the
            // tint parameter only applies to unselected items.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(
                        if (selected) Brush.radialGradient(
                            listOf(Palette.greenLight, Palette.green)
                        ) else Brush.radialGradient(
                            listOf(Color.White.copy(0.18f), Color.White.copy(0.08f))
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    icon, label, modifier = Modifier.size(21.dp),
                    tint = if (selected) Color.White else tint
                )
            }
            // The badge is hidden for zero or negative counts, and counts above 9 are capped, for
            // example 5 shows "5" and 12 shows "9+". The offset pushes it slightly past the
            // circle's corner.
            if (badge > 0) Text(
                if (badge > 9) "9+" else badge.toString(),
                color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 5.dp, y = (-3).dp)
                    .clip(CircleShape)
                    .background(Color(0xFFFF2D95))
                    .padding(horizontal = 5.dp, vertical = 1.dp)
            )
        }
        Spacer(Modifier.height(3.dp))
        // Labels may wrap to two lines, and the tight line height keeps two lines compact under
        // the 40dp circle.
        Text(
            label,
            color = Color.White,
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = 10.sp,
            maxLines = 2
        )
    }
}

/** Скляна панель для бічних кнопок. */
@Composable
fun ArRail(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // The caller supplies RailItem and RailDivider children in content, and they are spaced 6dp
    // apart and centred.
    Column(
        modifier = modifier
            .glass(RoundedCornerShape(24.dp))
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) { content() }
}

/** Тонка розподільна риска між групами кнопок. */
@Composable
fun RailDivider() {
    Box(
        Modifier
            .width(34.dp)
            .height(1.dp)
            .background(Color.White.copy(0.2f))
    )
}

/** Словесна підказка повороту: менше ±25° — прямо, понад 150° — позаду. */
fun turnHint(relDeg: Float): String = when {
    // Checked in this order: -24.9 or 10 gives straight ahead, 160 or -170 gives behind, 40 gives
    // right, -40 gives left. Exactly 25 is not straight and exactly 150 is not behind, so both
    // fall through to the side hints.
    abs(relDeg) < 25f -> "прямо"
    abs(relDeg) > 150f -> "позаду"
    relDeg > 0 -> "праворуч"
    else -> "ліворуч"
}

/** Плашка навігації: показує стрілку напрямку + відстань, дозволяє зупинити. */
@Composable
fun NavPill(target: NavTarget, hud: NavHud?, geoAccuracy: Float?, modifier: Modifier = Modifier, onStop: () -> Unit) {
    // A null hud counts as not arrived, so the blue arrow is shown while GPS is still missing.
    val arrived = hud?.arrived == true
    Row(
        modifier = modifier
            .glass(RoundedCornerShape(20.dp))
            .padding(start = 8.dp, end = 4.dp, top = 7.dp, bottom = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(CircleShape)
                .background(
                    Brush.radialGradient(
                        if (arrived) listOf(Palette.greenLight, Palette.green)
                        else listOf(Color(0xFF7FD6FF), Palette.blue)
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            // On arrival a pin replaces the arrow. Otherwise the Navigation icon is rotated
            // clockwise by relDeg degrees, and it points straight up when hud is null.
            if (arrived) Text("📍", fontSize = 20.sp)
            else Icon(
                Icons.Rounded.Navigation, "Напрям до цілі",
                modifier = Modifier
                    .size(26.dp)
                    .rotate(hud?.relDeg ?: 0f),
                tint = Color.White
            )
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column the remaining width, so long text is ellipsized instead
        // of pushing the close icon off the row.
        Column(Modifier.weight(1f)) {
            // Order matters: no hud shows the GPS search text before arrival is checked, and the
            // distance line is built only when hud is non-null.
            val line1 = when {
                hud == null -> "Шукаємо GPS…"
                arrived -> "Ви на місці — роздивіться довкола"
                else -> Geo.formatDistance(hud.distanceM) + " · " + turnHint(hud.relDeg)
            }
            Text(
                line1,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // An imprecise hud takes priority over the accuracy figure. Accuracy is truncated, so
            // 12.8 shows as ±12 m. When hud is null but accuracy is known, the accuracy is still
            // shown.
            val line2 = target.icon + " " + target.title +
                when {
                    hud != null && !hud.precise -> " · уточнюємо GPS"
                    geoAccuracy != null -> " · точність ±${geoAccuracy.toInt()} м"
                    else -> ""
                }
            Text(
                line2,
                color = Color.White.copy(0.75f),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The 34dp circle with 7dp padding leaves a 20dp icon inside a larger touch target.
        Icon(
            Icons.Rounded.Close, "Зупинити навігацію",
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .clickable(onClick = onStop)
                .padding(7.dp),
            tint = Color.White.copy(0.75f)
        )
    }
}

/** Покрокові підказки поверх AR (onboarding). */
@Composable
fun CoachMarks(
    step: Int,
    rects: Map<String, Rect>,
    onNext: () -> Unit,
    onSkip: () -> Unit
) {
    // An out-of-range step, for example 3 with three tips, or a negative step, renders nothing.
    // Advancing past the last tip therefore removes the whole overlay.
    val tip = AR_TIPS.getOrNull(step) ?: return
    // Null when no rect was reported for this key. The screen is then dimmed with no hole and the
    // card is centred.
    val r = rects[tip.key]
    val density = LocalDensity.current
    // The tap detector is keyed on step, so it restarts with each new tip.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .pointerInput(step) { detectTapGestures { } } // блокуємо дотики під час туру
    ) {
        // Offscreen compositing makes BlendMode.Clear erase only this layer's dim fill, revealing
        // the UI underneath instead of drawing black.
        Canvas(
            Modifier
                .fillMaxSize()
                .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
        ) {
            // The dim fill is drawn first so the hole below can be cleared out of it.
            drawRect(Color(0xD9050914))
            if (r != null) {
                // Rect values are used as pixel coordinates in this full-screen box. With density
                // 2 the pad is 16px, so a 100x40 rect becomes a 132x72 hole starting 16px up and
                // left.
                val pad = 8.dp.toPx()
                val tl = Offset(r.left - pad, r.top - pad)
                val sz = Size(
                    r.width + pad * 2,
                    r.height + pad * 2
                )
                val cr = CornerRadius(22.dp.toPx())
                drawRoundRect(
                    Color.Black, topLeft = tl, size = sz, cornerRadius = cr,
                    blendMode = BlendMode.Clear
                )
                // The outline is drawn after the clear with the same geometry, so the stroke
                // traces the hole's edge.
                drawRoundRect(
                    Palette.holo, topLeft = tl, size = sz, cornerRadius = cr,
                    style = Stroke(width = 2.dp.toPx())
                )
            }
        }
        // Картка — ПІД виділеним елементом, якщо він у верхній половині,
        // інакше НАД ним: так вона не перекриває те, про що оповіщає.
        val heightPx = constraints.maxHeight.toFloat()
        // For example, with heightPx 2000, a centre y of 600 places the card below the target at
        // r.bottom plus 20dp. A centre y of 1500 places it above, with (2000 - r.top) plus 20dp of
        // bottom padding.
        val below = r == null ||
            r.center.y < heightPx / 2
        Column(
            Modifier
                .then(
                    when {
                        // When r is null, below is true but this branch is checked first, so the
                        // card is centred.
                        r == null -> Modifier.align(Alignment.Center)
                        below -> Modifier.align(Alignment.TopCenter)
                            .padding(top = with(density) { r.bottom.toDp() } + 20.dp)
                        else -> Modifier.align(Alignment.BottomCenter)
                            .padding(bottom = with(density) { (heightPx - r.top).toDp() } + 20.dp)
                    }
                )
                .padding(horizontal = 20.dp)
                .fillMaxWidth()
                .glass(RoundedCornerShape(22.dp))
                .padding(16.dp)
        ) {
            // Step is zero-based, so step 0 shows "1/3".
            Text(
                "${step + 1}/${AR_TIPS.size} · ${tip.title}",
                color = Palette.holo, fontSize = 15.sp, fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(6.dp))
            Text(
                tip.text,
                color = Color.White.copy(0.88f), fontSize = 13.sp, lineHeight = 18.sp
            )
            Spacer(Modifier.height(12.dp))
            // Progress dots use a larger highlighted dot for the current step.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Крапки-прогрес
                AR_TIPS.indices.forEach { i ->
                    Box(
                        Modifier
                            .padding(end = 5.dp)
                            .size(if (i == step) 9.dp else 6.dp)
                            .clip(CircleShape)
                            .background(
                                if (i == step) Palette.holo else Color.White.copy(0.3f)
                            )
                    )
                }
                Spacer(Modifier.weight(1f))
                // Skip is hidden on the last tip. There the button switches to a finishing label
                // but still calls onNext, so the caller decides what advancing past the end means.
                if (step < AR_TIPS.lastIndex) Text(
                    "Пропустити",
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .clickable(onClick = onSkip)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = Color.White.copy(0.7f), fontSize = 13.sp
                )
                PillButton(
                    if (step < AR_TIPS.lastIndex) "Далі" else "Зрозуміло",
                    color = Palette.green,
                    onClick = onNext
                )
            }
        }
    }
}
