/*
 * Shows a two-step flow for a new window at a given point. The window editor comes first, and once
 * it returns a spec, a dialog offers two choices: publish to the board with a chosen visibility,
 * or keep the window on the phone. The spec, the visibility and a busy flag are held across
 * recompositions. Both actions run in the composition's coroutine scope and report through one
 * callback, which clears the busy flag and then passes the outcome to onPosted.
 */
package ua.norsaro.arspace.ui.board

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ar.WindowSpec
import ua.norsaro.arspace.data.LatLon
import ua.norsaro.arspace.data.MarkVisibility
import ua.norsaro.arspace.ui.ar.WindowEditor
import ua.norsaro.arspace.ui.social.RulesNote
import ua.norsaro.arspace.ui.social.VisibilitySelector

/**
 * Нове вікно без камери в точці [at]: спершу редактор вікна (напис, фото, відео чи музика),
 * потім — опублікувати на дошці або лишити на телефоні; [onPosted] отримує відповідь (чи помилку).
 */
@Composable
fun NewWindowFlow(app: AppState, at: LatLon, onDismiss: () -> Unit, onPosted: (String) -> Unit) {
    // Coroutines launched from this scope are cancelled when the flow leaves the composition.
    val scope = rememberCoroutineScope()
    // The profile may be null; the visibility selector then treats public marks as enabled.
    val profile by app.social.profile.collectAsStateWithLifecycle()
    // A null spec means the editor step is still showing.
    var spec by remember { mutableStateOf<WindowSpec?>(null) }
    var visibility by remember { mutableStateOf(MarkVisibility.FRIENDS) }
    // Busy disables both send buttons from the tap until done runs, so a second tap cannot start a
    // second send; Cancel stays enabled.
    var busy by remember { mutableStateOf(false) }
    // Busy is cleared before the outcome is forwarded, so the buttons work again if the dialog
    // stays open.
    val done: (String) -> Unit = { busy = false; onPosted(it) }
    // A local copy lets the delegated state smart-cast to non-null for the dialog below.
    val s = spec
    if (s == null) {
        // Dismissing the editor ends the whole flow; its result sets spec, which recomposes into
        // the dialog.
        WindowEditor(null, onDismiss) { spec = it }
        return
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(enabled = !busy, onClick = {
                busy = true
                scope.launch {
                    // Visibility is read when the button is tapped. A blank suggested name becomes
                    // "Гість".
                    publishWindow(app, app.board.suggestedName().ifBlank { "Гість" }, "", visibility, at, s, done)
                }
            }) { Text("Опублікувати") }
        },
        dismissButton = {
            Row {
                // Saving on the phone ignores the chosen visibility.
                TextButton(enabled = !busy, onClick = {
                    busy = true
                    scope.launch { saveWindowOnPhone(app, "", at, s, done) }
                }) { Text("На телефоні") }
                TextButton(onClick = onDismiss) { Text("Скасувати") }
            }
        },
        title = { Text("Вікно тут", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) },
        text = {
            Column {
                Text("Хто побачить вікно на дошці:", fontSize = 14.sp)
                Spacer(Modifier.height(8.dp))
                VisibilitySelector(visibility, profile?.publicMarksEnabled ?: true) { visibility = it }
                Spacer(Modifier.height(8.dp))
                RulesNote()
            }
        },
    )
}
