package ua.norsaro.arspace.ui.board

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ar.MediaRef
import ua.norsaro.arspace.ar.WindowSpec
import ua.norsaro.arspace.data.LatLon
import ua.norsaro.arspace.data.MarkVisibility
import ua.norsaro.arspace.ui.ar.pickWindowPhoto
import ua.norsaro.arspace.ui.social.RulesNote
import ua.norsaro.arspace.ui.social.VisibilitySelector
import ua.norsaro.arspace.ui.theme.Palette

/**
 * Нове вікно без камери в точці [at]: напис, фото, відео чи музика за посиланням.
 * Публікується на дошці або лишається на телефоні; [onPosted] отримує відповідь (чи помилку).
 */
@Composable
fun NewWindowFlow(app: AppState, at: LatLon, onDismiss: () -> Unit, onPosted: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val profile by app.social.profile.collectAsStateWithLifecycle()
    var title by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    var link by remember { mutableStateOf("") }
    val photo = remember { mutableStateOf<String?>(null) }
    val photoBusy = remember { mutableStateOf(false) }
    val photoError = remember { mutableStateOf<String?>(null) }
    var visibility by remember { mutableStateOf(MarkVisibility.FRIENDS) }
    var busy by remember { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            photoBusy.value = true
            photoError.value = null
            scope.launch { pickWindowPhoto(context, uri, photoBusy, photoError, photo) }
        }
    }
    // A link that is not recognised is not kept; the hint below says so.
    val media = MediaRef.guess(link)
    val spec = WindowSpec(title = title, text = text, media = media, eq = media?.isAudio == true, photo = photo.value)
    val ready = !busy && !photoBusy.value && !spec.isEmpty
    val done: (String) -> Unit = { busy = false; onPosted(it) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(enabled = ready, onClick = {
                busy = true
                scope.launch {
                    publishWindow(app, app.board.suggestedName().ifBlank { "Гість" }, "", visibility, at, spec, done)
                }
            }) { Text("Опублікувати") }
        },
        dismissButton = {
            Row {
                TextButton(enabled = ready, onClick = {
                    busy = true
                    scope.launch { saveWindowOnPhone(app, "", at, spec, done) }
                }) { Text("На телефоні") }
                TextButton(onClick = onDismiss) { Text("Скасувати") }
            }
        },
        title = { Text("Вікно тут", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(title, { title = it.take(60) }, label = { Text("Заголовок") }, singleLine = true)
                OutlinedTextField(text, { text = it.take(500) }, label = { Text("Напис") })
                OutlinedTextField(
                    link, { link = it.trim() },
                    label = { Text("Відео чи музика: посилання https://…") }, singleLine = true,
                )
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
                            photo.value != null -> "📷 Фото додано — замінити"
                            else -> "📷 Додати фото"
                        },
                    )
                }
                photoError.value?.let { Text(it, color = Palette.danger, fontSize = 12.sp) }
                Spacer(Modifier.height(8.dp))
                VisibilitySelector(visibility, profile?.publicMarksEnabled ?: true) { visibility = it }
                Spacer(Modifier.height(8.dp))
                RulesNote()
            }
        },
    )
}
