package ua.norsaro.arspace.ui.ar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ua.norsaro.arspace.ar.ArCommand
import ua.norsaro.arspace.ar.ArController
import ua.norsaro.arspace.ar.ArMode
import ua.norsaro.arspace.ar.ArUiState
import ua.norsaro.arspace.ar.ScanQuality
import ua.norsaro.arspace.scan.ScanIssue
import ua.norsaro.arspace.ui.components.PillButton
import ua.norsaro.arspace.ui.theme.Palette
import ua.norsaro.arspace.ui.theme.glass

/** Керування 3D-скануванням: зона (розмір, у руці), якість, кадр → 3D; далі пауза, готово, вихід. */
@Composable
fun ScanPanel(ctl: ArController, st: ArUiState) {
    // The review step has its own dialog.
    if (st.mode != ArMode.SCAN_SETUP && st.mode != ArMode.SCANNING) return
    // The renderer resets the size when handheld mode changes; scanSizeTick brings the sliders along.
    val r = remember(st.scanSizeTick) { mutableFloatStateOf(st.scanRadius) }
    val h = remember(st.scanSizeTick) { mutableFloatStateOf(st.scanHeight) }
    Column(
        Modifier.padding(12.dp).fillMaxWidth().glass(RoundedCornerShape(24.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (st.mode == ArMode.SCAN_SETUP) {
            Text(
                if (st.volumePlaced) "Зону поставлено — предмет має бути всередині"
                else "Наведіть камеру на предмет — зона стане довкола нього",
                color = Color.White, fontSize = 13.sp,
            )
            MetreSlider("Радіус", r.floatValue, 0.1f..1.5f) { r.floatValue = it; ctl.send(ArCommand.SetVolumeSize(it, h.floatValue)) }
            MetreSlider("Висота", h.floatValue, 0.1f..2.5f) { h.floatValue = it; ctl.send(ArCommand.SetVolumeSize(r.floatValue, it)) }
            ChipFlow {
                ActionChip("У руці", null, active = st.scanHandheld, activeColor = Palette.holo) {
                    ctl.send(ArCommand.SetScanHandheld(!st.scanHandheld))
                }
                ScanQuality.entries.forEach { q ->
                    ActionChip(q.title, null, active = q == st.scanQuality, activeColor = Palette.green) { ctl.send(ArCommand.SetScanQuality(q)) }
                }
            }
            ChipFlow {
                PillButton("Почати", color = Palette.green) { ctl.send(ArCommand.StartScanning) }
                ActionChip("Кадр → 3D", null) { ctl.send(ArCommand.PhotoTo3D) }
                ActionChip("Вийти", null) { ctl.send(ArCommand.ExitScan) }
            }
        } else {
            Text("${st.scanPoints} точок", color = Color.White, fontSize = 14.sp)
            issueText(st.scanIssue)?.let { Text(it, color = Palette.gold, fontSize = 13.sp) }
            ChipFlow {
                ActionChip(if (st.scanPaused) "Далі" else "Пауза", null) { ctl.send(ArCommand.SetScanPaused(!st.scanPaused)) }
                PillButton("Готово", color = Palette.green) { ctl.send(ArCommand.FinishScanning) }
                ActionChip("Вийти", null) { ctl.send(ArCommand.ExitScan) }
            }
        }
    }
}

private fun issueText(issue: ScanIssue?): String? = when (issue) {
    ScanIssue.NO_DEPTH_YET -> "Глибина ще не готова — повільно поводіть телефоном"
    ScanIssue.EMPTY_ZONE -> "У зоні порожньо — наведіть камеру на предмет"
    ScanIssue.TOO_FAR -> "Задалеко — підійдіть ближче"
    ScanIssue.TOO_CLOSE -> "Заблизько — відійдіть трохи"
    ScanIssue.FEW_FEATURES -> "Мало деталей — додайте світла"
    ScanIssue.NONE, null -> null
}
