/*
 * Draws pill-shaped clickable rows and a pulsing "live" dot with Compose. Both pills build their
 * look from one modifier chain: clip to a fully rounded shape, fill it, make it clickable, then
 * pad. This keeps the ripple and the tap area inside the rounded outline and puts the padding
 * inside that area. The dot keeps its only state in a remembered infinite transition, which drives
 * a 0..1 phase on every frame.
 */
package ua.norsaro.arspace.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ua.norsaro.arspace.ui.theme.Palette

/** Кнопка-«пігулка» з білим текстом на суцільному кольорі [color]; іконка — за бажанням. */
@Composable
fun PillButton(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    color: Color = Palette.blue,
    onClick: () -> Unit,
) {
    // The order matters. Clip comes before background and clickable, so the fill and the ripple
    // stay inside the outline. Padding comes last, so the 16×10 dp gap is part of the tap area.
    // RoundedCornerShape(50) means 50 percent of the height, which makes the ends fully round.
    Row(
        modifier.clip(RoundedCornerShape(50)).background(color).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon the row holds only the text, so no spacer shifts it.
        if (icon != null) {
            // The icon has no content description, so accessibility services announce only the
            // text beside it.
            Icon(icon, null, Modifier.size(18.dp), tint = Color.White)
            Spacer(Modifier.width(6.dp))
        }
        Text(text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Біла «пігулка» з тінню поверх темного тла: іконка кольору бренду й темний текст. */
@Composable
fun WhitePill(text: String, icon: ImageVector, onClick: () -> Unit) {
    // Shadow is applied before clip, so the 6 dp elevation is drawn outside the clipped outline
    // and not cut off. It uses the same rounded shape, so the shadow follows the pill.
    Row(
        Modifier.shadow(6.dp, RoundedCornerShape(50)).clip(RoundedCornerShape(50)).background(Color.White)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(16.dp), tint = Palette.blue)
        Spacer(Modifier.width(6.dp))
        Text(text, color = Palette.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Точка «наживо»: суцільне ядро й кільце, що розходиться та згасає раз на 1,2 с. */
@Composable
fun PulsingDot(color: Color, modifier: Modifier = Modifier) {
    // The phase t runs from 0 to 1 over 1200 ms and then restarts at 0, so the ring snaps back to
    // small instead of shrinking.
    val t by rememberInfiniteTransition(label = "pulse").animateFloat(
        0f, 1f, infiniteRepeatable(tween(1200), RepeatMode.Restart), label = "pulse",
    )
    Canvas(modifier.size(12.dp)) {
        // r is half the shorter side of the canvas, so the dot stays round even if the caller's
        // modifier makes the canvas non-square.
        val r = size.minDimension / 2f
        // The ring grows from half to full radius while its alpha falls from 0.5 to 0. For
        // example, at t = 0.5 it has radius 0.75r and alpha 0.25.
        drawCircle(color.copy(alpha = 0.5f * (1f - t)), r * (0.5f + 0.5f * t))
        // The core is drawn after the ring so it covers the ring's centre. Its radius stays at
        // 0.5r, the size the ring starts from.
        drawCircle(color, r * 0.5f)
    }
}
