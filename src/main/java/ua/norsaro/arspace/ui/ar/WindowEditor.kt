package ua.norsaro.arspace.ui.ar

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ua.norsaro.arspace.ar.MediaRef
import ua.norsaro.arspace.ar.WindowSpec
import ua.norsaro.arspace.ar.WindowStyle
import ua.norsaro.arspace.ui.theme.Palette

/** Вікно в AR: стиль, заголовок, напис, фото, відео чи музика за посиланням. [initial] — вікно, що редагується. */
@Composable
fun WindowEditor(initial: WindowSpec?, onClose: () -> Unit, onDone: (WindowSpec) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val base = initial ?: WindowSpec()
    var style by remember { mutableStateOf(base.style) }
    var title by remember { mutableStateOf(base.title) }
    var text by remember { mutableStateOf(base.text) }
    var link by remember { mutableStateOf(base.media?.url.orEmpty()) }
    val photo = remember { mutableStateOf(base.photo) }
    val photoBusy = remember { mutableStateOf(false) }
    val photoError = remember { mutableStateOf<String?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            photoBusy.value = true
            photoError.value = null
            scope.launch { pickWindowPhoto(context, uri, photoBusy, photoError, photo) }
        }
    }
    // A link that is not recognised is not kept; the hint below says so.
    val media = MediaRef.guess(link)
    val spec = base.copy(style = style, title = title, text = text, media = media, eq = media?.isAudio == true, photo = photo.value)

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(enabled = !photoBusy.value && !spec.isEmpty, onClick = { onDone(spec) }) {
                Text(if (initial == null) "Поставити" else "Зберегти")
            }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Скасувати") } },
        title = { Text(if (initial == null) "Нове вікно" else "Вікно", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                ChipFlow {
                    WindowStyle.entries.forEach { s ->
                        ActionChip(s.title, null, active = s == style, activeColor = Palette.holo, color = Palette.ink) { style = s }
                    }
                }
                OutlinedTextField(title, { title = it.take(60) }, label = { Text("Заголовок") }, singleLine = true)
                OutlinedTextField(text, { text = it.take(500) }, label = { Text("Напис") })
                OutlinedTextField(link, { link = it.trim() }, label = { Text("Відео чи музика: посилання https://…") }, singleLine = true)
                if (link.isNotBlank()) Text(
                    media?.let { "✓ ${it.label}" } ?: "Таке посилання не підтримується",
                    color = if (media != null) Palette.green else Palette.danger, fontSize = 12.sp,
                )
                TextButton(enabled = !photoBusy.value, onClick = {
                    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }) {
                    Text(
                        when {
                            photoBusy.value -> "Готуємо фото…"
                            spec.hasPhoto -> "📷 Фото додано — замінити"
                            else -> "📷 Додати фото"
                        },
                    )
                }
                photoError.value?.let { Text(it, color = Palette.danger, fontSize = 12.sp) }
            }
        },
    )
}
