package ua.norsaro.arspace.ui.ar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ar.ArCommand
import ua.norsaro.arspace.ar.ArController
import ua.norsaro.arspace.data.BoardPost
import ua.norsaro.arspace.ui.theme.Palette

private fun onPlaceHereClicked(ctl: ArController, showNearby: MutableState<Boolean>, it: BoardPost) {
    // The nearby panel is closed before the post is placed by its id.
    showNearby.value = false
    ctl.send(ArCommand.PlaceHere(it.id))
}

private fun onPoiClicked(onOpenPoi: (String) -> Unit, showNearby: MutableState<Boolean>, it: String) {
    showNearby.value = false
    onOpenPoi(it)
}

private fun onMyLocationClicked(onMyLocation: () -> Unit, showNearby: MutableState<Boolean>) {
    showNearby.value = false
    onMyLocation()
}

// Advances to the next AR tip; after the last one the tips are hidden and marked as done.
private fun onTipsNext(app: AppState, tipsStep: MutableIntState) {
    // With an empty AR_TIPS, lastIndex is -1, so any step hides the tips at once. On the last tip,
    // -1 hides them instead of stepping past the list.
    if (tipsStep.intValue >= AR_TIPS.lastIndex) {
        tipsStep.intValue = -1
        app.repo.setArTipsDone()
    } else tipsStep.intValue = tipsStep.intValue + 1
}

/**
 * Skipping ends the tips the same way as finishing them: the step becomes -1 (hidden) and they are
 * stored as done.
 */
private fun onTipsDone(app: AppState, tipsStep: MutableIntState) {
    tipsStep.intValue = -1
    app.repo.setArTipsDone()
}

@Composable
private fun ReportDialog(
    onDismiss: () -> Unit,
    onSend: (String) -> Unit,
) {
    val reasons = listOf("Образливий зміст", "Спам або реклама", "Небезпечна інформація", "Порушує приватність", "Інше")
    // remember keeps the chosen reason across recompositions. It starts at the first reason, so
    // Send always passes a label.
    var reason by remember { mutableStateOf(reasons.first()) }
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            androidx.compose.material3.TextButton(onClick = { onSend(reason) }) { Text("Надіслати") }
        },
        dismissButton = {
            androidx.compose.material3.TextButton(onClick = onDismiss) { Text("Скасувати") }
        },
        title = {
            Text(
                "Поскаржитись на допис",
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Column {
                // Both the row and its radio button set the reason, so a tap anywhere on the row
                // selects it.
                reasons.forEach { r ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier =
                            Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .clickable { reason = r }
                                .padding(vertical = 4.dp),
                    ) {
                        // Labels are compared by string equality, so rebuilding the reasons list
                        // on recomposition keeps the match.
                        androidx.compose.material3.RadioButton(selected = r == reason, onClick = { reason = r })
                        Text(r, fontSize = 14.sp)
                    }
                }
                Text(
                    "Після кількох скарг допис автоматично ховається до перевірки модератором.",
                    fontSize = 12.sp,
                    color = Palette.inkSoft,
                )
            }
        },
    )
}
