package ua.norsaro.arspace.ui.ar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ua.norsaro.arspace.data.MarkVisibility
import ua.norsaro.arspace.ui.social.RulesNote
import ua.norsaro.arspace.ui.social.VisibilitySelector
import ua.norsaro.arspace.ui.theme.Palette

// Body of the mood dialog: a place question, an emoji picker, a short note
// and, when sharing is allowed, the controls for showing the mood as a mark.
@Composable
private fun MoodDialogBody(
    poiName: String,
    canShare: Boolean,
    publicEnabled: Boolean,
    emojis: List<String>,
    emoji: MutableState<String>,
    text: MutableState<String>,
    share: MutableState<Boolean>,
    visibility: MutableState<MarkVisibility>,
) {
    // The column scrolls because ticking the share box adds the visibility selector and rules
    // note, which can push the body past the dialog's height.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text("Як вам $poiName?", fontSize = 14.sp)
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The highlight compares strings, so duplicate entries light up together. The row does
            // not wrap: six emojis need 6 × 40 + 5 × 6 = 270 dp.
            emojis.forEach { e ->
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(if (e == emoji.value) Palette.blueSoft else Color.Transparent)
                        .clickable { emoji.value = e },
                    contentAlignment = Alignment.Center,
                ) { Text(e, fontSize = 22.sp) }
            }
        }
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = text.value,
            // The note is capped at 140 characters
            onValueChange = { text.value = it.take(140) },
            label = { Text("Коротка нотатка (необов ’язково)") },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        )
        // Without canShare the checkbox is hidden, but share and visibility keep whatever values
        // the caller holds; this body never resets them.
        if (canShare) {
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = share.value, onCheckedChange = { share.value = it })
                Text("Показати як мітку", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
            // Unticking only hides the selector; the chosen visibility is kept and reappears when
            // the box is ticked again.
            if (share.value) {
                VisibilitySelector(value = visibility.value, publicEnabled = publicEnabled, onChange = { visibility.value = it })
                Spacer(Modifier.height(8.dp))
                RulesNote()
            }
        }
    }
}
