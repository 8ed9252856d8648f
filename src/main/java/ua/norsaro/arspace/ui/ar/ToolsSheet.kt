package ua.norsaro.arspace.ui.ar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import ua.norsaro.arspace.ar.HistoricModel
import ua.norsaro.arspace.ar.HistoricModels
import ua.norsaro.arspace.ar.LibItem
import ua.norsaro.arspace.ar.ObjectLibrary
import ua.norsaro.arspace.data.ScanMeta
import ua.norsaro.arspace.ui.components.PillButton
import ua.norsaro.arspace.ui.theme.Palette

/** Темна шторка AR-меню, розгорнута одразу; вміст прокручується в межах 620 dp. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ArSheet(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color(0xFF111A2E),
        contentColor = Color.White,
    ) {
        Column(
            Modifier.navigationBarsPadding().heightIn(max = 620.dp).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@Composable
internal fun SheetSection(text: String) {
    Text(text, Modifier.padding(top = 6.dp), color = Color(0xFF9FB3D9), fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
}

/** Повзунок у метрах із підписом «назва: 0.30 м». */
@Composable
internal fun MetreSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    Text("$label: ${"%.2f".format(Locale.US, value)} м", color = Color.White, fontSize = 13.sp)
    Slider(value.coerceIn(range), onChange, valueRange = range)
}

/** Меню «3D-об'єкти»: бібліотека за категоріями, історичні будівлі, скани, фото → 3D, написи й стікери. */
@Composable
fun ToolsSheet(
    scans: List<ScanMeta>,
    onClose: () -> Unit,
    onLibrary: (LibItem) -> Unit,
    onHistoric: (HistoricModel) -> Unit,
    onNewScan: () -> Unit,
    onPlaceScan: (ScanMeta) -> Unit,
    onPhoto: () -> Unit,
    onTextStamp: () -> Unit,
    onStickers: () -> Unit,
    onClearScene: () -> Unit,
) {
    var category by remember { mutableStateOf(ObjectLibrary.categories.first()) }
    ArSheet("3D-об'єкти", onClose) {
        ChipFlow {
            ObjectLibrary.categories.forEach { c ->
                ActionChip(c, null, active = c == category, activeColor = Palette.holo) { category = c }
            }
        }
        ChipFlow {
            ObjectLibrary.items.filter { it.category == category }.forEach { item ->
                ActionChip("${item.emoji} ${item.title}", null) { onLibrary(item) }
            }
        }
        SheetSection("Історичні будівлі")
        ChipFlow {
            HistoricModels.all.forEach { m -> ActionChip(m.title, Icons.Outlined.History) { onHistoric(m) } }
        }
        SheetSection("Скани")
        ChipFlow {
            ActionChip("Новий скан", Icons.Outlined.ViewInAr, active = true, activeColor = Palette.green, onClick = onNewScan)
            ActionChip("Фото → 3D", Icons.Outlined.Image, onClick = onPhoto)
            scans.forEach { s -> ActionChip("${s.name} · ${s.points}", null) { onPlaceScan(s) } }
        }
        SheetSection("Малювання")
        ChipFlow {
            ActionChip("Напис", Icons.Rounded.Add, onClick = onTextStamp)
            ActionChip("Стікер", Icons.Rounded.Add, onClick = onStickers)
        }
        PillButton("Очистити сцену", Modifier.padding(top = 8.dp), color = Palette.danger, onClick = onClearScene)
    }
}
