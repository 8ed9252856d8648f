package ua.norsaro.arspace.ui.ar

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ua.norsaro.arspace.ar.ArEvent
import ua.norsaro.arspace.ar.ObjKind
import ua.norsaro.arspace.data.MarkVisibility
import ua.norsaro.arspace.ui.social.RulesNote
import ua.norsaro.arspace.ui.social.VisibilitySelector

/** Залишити об'єкт у цьому місці: опублікувати як геодопис або зберегти лише на телефоні. */
@Composable
fun SharePrompt(
    info: ArEvent.ShareInfo,
    defaultName: String,
    publicEnabled: Boolean,
    onClose: () -> Unit,
    onKeep: (String) -> Unit,
    onPublish: (String, String, MarkVisibility) -> Unit,
) {
    var name by remember { mutableStateOf(defaultName) }
    var caption by remember { mutableStateOf("") }
    var visibility by remember { mutableStateOf(MarkVisibility.FRIENDS) }
    val what = when (info.kind) {
        ObjKind.DRAWING -> "Малюнок"
        ObjKind.WINDOW -> "Вікно"
        ObjKind.SCAN, ObjKind.CLOUD -> "Скан"
        else -> "Об'єкт"
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = { onPublish(name.trim().ifBlank { defaultName }, caption.trim(), visibility) }) { Text("Опублікувати") }
        },
        dismissButton = {
            Row {
                TextButton(onClick = { onKeep(caption.trim()) }) { Text("На телефоні") }
                TextButton(onClick = onClose) { Text("Скасувати") }
            }
        },
        title = { Text("$what тут", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(name, { name = it.take(40) }, label = { Text("Ваше ім'я") }, singleLine = true)
                OutlinedTextField(caption, { caption = it.take(200) }, label = { Text("Підпис") })
                Spacer(Modifier.height(8.dp))
                VisibilitySelector(visibility, publicEnabled) { visibility = it }
                Spacer(Modifier.height(8.dp))
                RulesNote()
            }
        },
    )
}

/** Підпис до свого об'єкта; порожній прибирає підпис. */
@Composable
fun CaptionEditor(initial: String, onClose: () -> Unit, onSave: (String) -> Unit) {
    var text by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = { onSave(text.trim()) }) { Text("Зберегти") } },
        dismissButton = { TextButton(onClick = onClose) { Text("Скасувати") } },
        title = { Text("Підпис", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) },
        text = { OutlinedTextField(text, { text = it.take(200) }, label = { Text("Підпис") }) },
    )
}
