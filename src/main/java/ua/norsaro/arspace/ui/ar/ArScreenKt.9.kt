package ua.norsaro.arspace.ui.ar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import ua.norsaro.arspace.scan.ScanCloud
import ua.norsaro.arspace.ui.theme.Palette

private fun reportReason(reason: MutableState<String>): String = reason.value

private fun setReportReason(reason: MutableState<String>, s: String) {
    reason.value = s
}

/**
 * Option and label clicks both select the same reason.
 */
private fun onReasonOptionClick(r: String, reason: MutableState<String>) {
    setReportReason(reason, r)
}

private fun onReasonLabelClick(r: String, reason: MutableState<String>) {
    setReportReason(reason, r)
}

/**
 * The reason is read at send time, so the latest selection is what gets sent.
 */
private fun sendReport(onSend: (String) -> Unit, reason: MutableState<String>) {
    onSend(reportReason(reason))
}

@Composable
private fun SaveScanDialog(
    cloud: ScanCloud,
    onSave: (String) -> Unit,
    onDiscard: () -> Unit,
    onContinue: () -> Unit,
) {
    // onSave receives the field text exactly as typed, and nothing here blocks an empty name.
    var name by remember { mutableStateOf("Мій об'єкт") }
    // The dismiss lambda is empty, so neither an outside tap nor the back press closes the dialog.
    // It only closes through save, discard or continue.
    AlertDialog(
        onDismissRequest = { /* примусовий вибір — не закриваємо тапом збоку */ },
        containerColor = Color(0xFF111A2E),
        titleContentColor = Color.White,
        textContentColor = Color.White,
        title = { Text("Скан готовий") },
        text = {
            Column {
                // Прев'ю хмари, проріджене до 2500 точок.
                CloudPreview(
                    cloud = cloud.subsample(2500),
                    modifier = Modifier.fillMaxWidth().height(200.dp)
                        .clip(RoundedCornerShape(16.dp)).background(Color(0xFF0A1122)),
                )
                Spacer(Modifier.height(10.dp))
                // Locale.US fixes the separators whatever the device locale is. For example, 12345
                // points at 1.5 m renders as "12,345 … 1.50".
                Text(
                    text = "%,d точок · %.2f × %.2f × %.2f м".format(
                        Locale.US, cloud.size,
                        cloud.width, cloud.height, cloud.depth,
                    ),
                    color = Color.White.copy(alpha = 0.75f),
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(10.dp))
                // Input longer than 40 chars, including pasted text, is cut to its first 40 UTF-16
                // chars rather than rejected.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(40) },
                    label = { Text("Назва сканування") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                )
                Spacer(Modifier.height(6.dp))
                // The clip comes before clickable so the ripple keeps the rounded shape. The
                // padding comes after it, so the padded area is also tappable.
                Text(
                    text = "Продовжити скан",
                    color = Palette.holo,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = onContinue)
                        .padding(vertical = 6.dp),
                )
            }
        },
        confirmButton = { TextButton(onClick = { onSave(name) }) { Text("Зберегти") } },
        dismissButton = { TextButton(onClick = onDiscard) { Text("Скинути", color = Palette.rec) } },
    )
}
