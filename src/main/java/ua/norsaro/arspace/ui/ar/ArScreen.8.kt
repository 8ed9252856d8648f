package ua.norsaro.arspace.ui.ar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalIconToggleButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ua.norsaro.arspace.data.MarkVisibility

// Dialog for choosing an emoji, an optional message, sharing and visibility before sending a mood.
@Composable
fun MoodDialog(
    poiName: String,
    canShare: Boolean,
    publicEnabled: Boolean,
    onDismiss: () -> Unit,
    onSend: (text: String, emoji: String, visibility: MarkVisibility) -> Unit,
) {
    val emojis = listOf("😍", "🤩", "🙂", "😌", "🤔", "😢")
    var emoji by remember { mutableStateOf(emojis.first()) }
    var text by remember { mutableStateOf("") }
    // Seeded from canShare only on first composition; a later change to canShare does not reset
    // it.
    var share by remember { mutableStateOf(canShare) }
    // FRIENDS is the one visibility that stays selectable when publicEnabled is false.
    var visibility by remember { mutableStateOf(MarkVisibility.FRIENDS) }

    // Send reports OFF unless sharing is both allowed and switched on, so a visibility picked
    // earlier is dropped once sharing is turned off.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onSend(text, emoji, if (canShare && share) visibility else MarkVisibility.OFF)
                },
            ) { Text("Send") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("How do you feel?") },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(text = poiName, style = MaterialTheme.typography.titleSmall)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Unchecking is ignored, so exactly one emoji is always selected.
                    emojis.forEach { e ->
                        FilledTonalIconToggleButton(
                            checked = e == emoji,
                            onCheckedChange = { if (it) emoji = e },
                        ) {
                            Text(text = e, style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    placeholder = { Text("Optional message") },
                    minLines = 2,
                    singleLine = false,
                )
                Spacer(Modifier.padding(0.dp))
                // The toggle also needs publicEnabled, so when that is false, share keeps its
                // initial value.
                InputChip(
                    selected = share && canShare,
                    onClick = { if (canShare) share = !share },
                    enabled = canShare && publicEnabled,
                    label = {
                        Text(
                            when {
                                // Checked before share so the label reads "Off" whenever sharing
                                // is not allowed, whatever share holds.
                                !canShare -> "Profile: Off"
                                share -> "Share: Friends"
                                else -> "Private"
                            },
                        )
                    },
                )
                // Visibility choice; anything other than friends needs public sharing enabled.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Chips are only disabled, not cleared, so the selected visibility survives
                    // turning sharing off and on again.
                    MarkVisibility.entries.forEach { v ->
                        FilterChip(
                            selected = v == visibility,
                            onClick = { visibility = v },
                            enabled = canShare && share && (v == MarkVisibility.FRIENDS || publicEnabled),
                            label = { Text(v.name) },
                        )
                    }
                }
            }
        },
    )
}
