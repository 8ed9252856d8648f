package ua.norsaro.arspace.ui.ar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ua.norsaro.arspace.ar.Anim
import ua.norsaro.arspace.ui.theme.Palette

/** Кнопки-«чипи» панелей, що переносяться на новий рядок. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChipFlow(content: @Composable () -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

/** Чип дії: [active] — залитий [activeColor]; вимкнений — приглушений і не натискається. */
@Composable
fun ActionChip(
    label: String,
    icon: ImageVector?,
    active: Boolean = false,
    activeColor: Color = Palette.blue,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val alpha = if (enabled) 1f else 0.4f
    Row(
        Modifier.clip(RoundedCornerShape(50))
            .background(if (active) activeColor.copy(alpha = 0.35f) else Color.White.copy(alpha = 0.12f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(16.dp), tint = (if (active) activeColor else Color.White).copy(alpha = alpha))
            Spacer(Modifier.width(6.dp))
        }
        Text(label, color = Color.White.copy(alpha = alpha), fontSize = 13.sp)
    }
}

/** Вибір анімації власної мітки. */
@Composable
fun AliveRow(anim: Anim, onAnim: (Anim) -> Unit) {
    ChipFlow {
        Anim.entries.forEach { a ->
            ActionChip(animTitle(a), null, active = a == anim, activeColor = Palette.green) { onAnim(a) }
        }
    }
}

private fun animTitle(a: Anim) = when (a) {
    Anim.NONE -> "Нерухомо"
    Anim.HOVER -> "Ширяє"
    Anim.SPIN -> "Обертається"
    Anim.UFO -> "НЛО"
    Anim.FLUTTER -> "Пурхає"
    Anim.SWIM -> "Пливе"
    Anim.PADDLE -> "Гребе"
    Anim.FLY -> "Летить"
    Anim.PULSE -> "Пульсує"
    Anim.BREATHE -> "Дихає"
    Anim.SWARM -> "Рій"
    Anim.JUMP -> "Стрибає"
}
