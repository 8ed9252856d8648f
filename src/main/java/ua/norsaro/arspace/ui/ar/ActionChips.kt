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
import ua.norsaro.arspace.ar.ALIVE_MODES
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

/** Чип дії: [active] — залитий [activeColor]; вимкнений — приглушений і не натискається; [color] — напис на світлому тлі. */
@Composable
fun ActionChip(
    label: String,
    icon: ImageVector?,
    active: Boolean = false,
    activeColor: Color = Palette.blue,
    enabled: Boolean = true,
    color: Color = Color.White,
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
            Icon(icon, null, Modifier.size(16.dp), tint = (if (active) activeColor else color).copy(alpha = alpha))
            Spacer(Modifier.width(6.dp))
        }
        Text(label, color = color.copy(alpha = alpha), fontSize = 13.sp)
    }
}

/** Вибір анімації власної мітки: рухи [ALIVE_MODES] з їхніми назвами. */
@Composable
fun AliveRow(anim: Anim, onAnim: (Anim) -> Unit) {
    ChipFlow {
        ALIVE_MODES.forEach { (a, label) ->
            ActionChip(label, null, active = a == anim, activeColor = Palette.green) { onAnim(a) }
        }
    }
}
