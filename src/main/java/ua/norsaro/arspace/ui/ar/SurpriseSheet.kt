package ua.norsaro.arspace.ui.ar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ua.norsaro.arspace.ar.SurpriseOptions
import ua.norsaro.arspace.ar.SurpriseSize
import ua.norsaro.arspace.ar.SurpriseWhere
import ua.norsaro.arspace.ui.components.PillButton
import ua.norsaro.arspace.ui.theme.Palette

/** Сюрприз: що, скільки, де і якого розміру розкидати; для вже розкиданого — інші або прибрати. */
@Composable
fun SurpriseSheet(
    options: SurpriseOptions,
    hasSurprise: Boolean,
    onClose: () -> Unit,
    onScatter: (SurpriseOptions, Boolean) -> Unit,
    onClear: () -> Unit,
) {
    var opts by remember { mutableStateOf(options) }
    ArSheet("Сюрприз", onClose) {
        SheetSection("Що")
        ChipFlow {
            SurpriseOptions.WHAT.forEach { w ->
                ActionChip(w, null, active = opts.what == w, activeColor = Palette.greenLight) { opts = opts.copy(what = w) }
            }
        }
        SheetSection("Скільки")
        ChipFlow {
            SurpriseOptions.COUNTS.forEach { n ->
                ActionChip("$n", null, active = opts.count == n, activeColor = Palette.greenLight) { opts = opts.copy(count = n) }
            }
        }
        SheetSection("Де")
        ChipFlow {
            SurpriseWhere.entries.forEach { w ->
                ActionChip(w.title, null, active = opts.where == w, activeColor = Palette.greenLight) { opts = opts.copy(where = w) }
            }
        }
        SheetSection("Розмір")
        ChipFlow {
            SurpriseSize.entries.forEach { s ->
                ActionChip(s.title, null, active = opts.size == s, activeColor = Palette.greenLight) { opts = opts.copy(size = s) }
            }
        }
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A re-roll replaces the objects already scattered; "Розкидати" adds to them.
            PillButton("Розкидати", color = Palette.green) { onScatter(opts, false) }
            if (hasSurprise) {
                PillButton("Інші", color = Color(0x55FFFFFF)) { onScatter(opts, true) }
                PillButton("Прибрати", color = Palette.danger, onClick = onClear)
            }
        }
    }
}
