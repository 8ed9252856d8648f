package ua.norsaro.arspace.ui.ar

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import ua.norsaro.arspace.ar.Sticker
import ua.norsaro.arspace.ui.components.PillButton
import ua.norsaro.arspace.ui.theme.Palette

/** Напис у просторі: до 3 рядків, літерами заданої висоти, на поверхні чи в повітрі. */
@Composable
fun TextStampSheet(onClose: () -> Unit, onStamp: (String, Float, Boolean) -> Unit) {
    var text by remember { mutableStateOf("") }
    val size = remember { mutableFloatStateOf(0.3f) }
    val surface = remember { mutableStateOf(true) }
    ArSheet("Напис", onClose) {
        // Glyphs draws at most 40 characters, so the field stops there.
        OutlinedTextField(text, { text = it.take(40) }, Modifier.fillMaxWidth(), label = { Text("Текст") }, maxLines = 3)
        StampOptions(size, surface)
        PillButton("Поставити", color = Palette.green) { if (text.isNotBlank()) onStamp(text, size.floatValue, surface.value) }
    }
}

/** Стікер у просторі: тап по стікеру ставить його одразу. */
@Composable
fun StickerSheet(onClose: () -> Unit, onStamp: (Sticker, Float, Boolean) -> Unit) {
    val size = remember { mutableFloatStateOf(0.5f) }
    val surface = remember { mutableStateOf(true) }
    ArSheet("Стікери", onClose) {
        StampOptions(size, surface)
        ChipFlow {
            Sticker.entries.forEach { s -> ActionChip("${s.emoji} ${s.title}", null) { onStamp(s, size.floatValue, surface.value) } }
        }
    }
}

@Composable
private fun StampOptions(size: MutableFloatState, surface: MutableState<Boolean>) {
    MetreSlider("Розмір", size.floatValue, 0.1f..1.5f) { size.floatValue = it }
    ChipFlow {
        ActionChip("На поверхні", null, active = surface.value, activeColor = Palette.holo) { surface.value = true }
        ActionChip("У повітрі", null, active = !surface.value, activeColor = Palette.holo) { surface.value = false }
    }
}
