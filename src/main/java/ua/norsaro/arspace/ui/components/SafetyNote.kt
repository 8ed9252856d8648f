/*
 * Draws a full-width, rounded, padded banner with the wartime safety advice, and optionally a
 * tappable dismiss pill below it. The advice is a public top-level constant, so code outside this
 * composable can read it. The two private colors are shared between the banner and the pill. The
 * pill and its spacer appear only when a callback is passed, so callers that pass none get a
 * notice that cannot be dismissed.
 */
package ua.norsaro.arspace.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The Ukrainian advice tells users not to use the app or turn on geolocation and camera during an
 * air raid alert, and to go to shelter instead. It also tells them not to film or post strike
 * sites, air defence or military equipment, because geotagged media help adjust strikes.
 */
const val WAR_SAFETY_ADVICE =
    "Під час повітряної тривоги не користуйтеся застосунком і не вмикайте геолокацію та камеру — пройдіть в укриття. " +
        "Не знімайте й не публікуйте місця влучань, роботу ППО чи техніку: мітки, фото й відео з координатами допомагають ворогу коригувати удари."

/**
 * NoteText colors both the advice text and the dismiss pill's fill, so changing it recolors both.
 */
private val NoteText = Color(0xFF9B1C2C)
private val NoteBg = Color(0xFFFFE8EA)

/**
 * Compact caution banner reminding users NOT to use the app during air raids.
 * Set [centered] to center the text. When [onDismiss] is provided, an "Understood"
 * button is shown that invokes it.
 */
@Composable
fun SafetyNote(
    modifier: Modifier = Modifier,
    centered: Boolean = false,
    onDismiss: (() -> Unit)? = null,
) {
    // Clip comes before background so the fill follows the 16.dp rounded corners, and padding
    // comes last so the content is inset inside the filled area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(NoteBg)
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The warning emoji is added here, so WAR_SAFETY_ADVICE itself holds no emoji. The Text
        // fills the full width, which is what lets TextAlign.Center take effect when centered is
        // true.
        Text(
            text = "⚠️ $WAR_SAFETY_ADVICE",
            modifier = Modifier.fillMaxWidth(),
            color = NoteText,
            fontSize = 12.sp,
            textAlign = if (centered) TextAlign.Center else TextAlign.Start,
            lineHeight = 16.sp,
        )
        if (onDismiss != null) {
            Spacer(Modifier.height(8.dp))
            // Clickable comes after clip and before padding, so the whole padded pill is the tap
            // target and its ripple stays inside the rounded shape.
            Text(
                text = "Зрозуміло",
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(NoteText)
                    .clickable(onClick = onDismiss)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
