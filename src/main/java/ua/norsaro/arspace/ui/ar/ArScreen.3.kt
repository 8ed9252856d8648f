package ua.norsaro.arspace.ui.ar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import ua.norsaro.arspace.data.Geo
import ua.norsaro.arspace.data.LatLon
import ua.norsaro.arspace.data.Poi
import ua.norsaro.arspace.data.PoiCategory
import ua.norsaro.arspace.ui.theme.Palette
import ua.norsaro.arspace.ui.theme.glass

/** Подбираем ориентир, лучше всего совпавший с позицией и курсом. Радиус поиска —
 *  450 м для архитектурного режима и 220 м иначе; вблизи (до 40 м) допуск по
 *  курсу шире, дальше — строже. */
fun matchLandmark(pos: LatLon?, heading: Float?, architectural: Boolean, places: List<Poi>): Poi? {
    // No position means no match; an empty or fully filtered list also yields null.
    if (pos == null) return null
    val range = if (architectural) 450.0 else 220.0
    return places.filter { it.category == PoiCategory.LANDMARK }
        .mapNotNull { p ->
            val dist = Geo.distance(pos, p.latLon)
            // A landmark exactly at the range limit is still kept.
            if (dist > range) return@mapNotNull null
            val headTol = if (dist < 40.0) 90.0 else 35.0
            // Without a heading, hd stays 0, so ranking falls back to distance alone.
            val hd = heading?.let { abs(Geo.delta(it, Geo.bearing(pos, p.latLon))).toDouble() } ?: 0.0
            // The heading filter applies only when a heading is known.
            if (heading != null && hd > headTol) return@mapNotNull null
            // Lower score wins; both terms lie in 0..1. Example: 110 m of 220 gives 0.5, 7° off
            // with a 35° tolerance gives 0.2, so the score is 0.7.
            p to (dist / range + hd / headTol)
        }
        .minByOrNull { it.second }
        ?.first
}

/** Стеклянная плашка: подпись, кнопка действия и необязательный крестик закрытия. */
@Composable
private fun GeoChip(
    text: String,
    action: String,
    onClose: (() -> Unit)? = null,
    onAction: () -> Unit,
) {
    // Modifier order matters: the first padding is the outer margin, the second sits inside the
    // glass background.
    Row(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .fillMaxWidth()
            .glass(RoundedCornerShape(18.dp))
            .padding(start = 14.dp, top = 8.dp, end = 6.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label take the leftover width, keeping the buttons at the end.
        Text(
            text, modifier = Modifier.weight(1f),
            color = Color.White, fontSize = 12.sp, lineHeight = 16.sp,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            action,
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(Palette.greenLight)
                .clickable(onClick = onAction)
                .padding(horizontal = 12.dp, vertical = 7.dp),
            color = Color(0xFF052E1F), fontSize = 13.sp, fontWeight = FontWeight.Bold,
        )
        if (onClose != null) {
            Text(
                "✕",
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable(onClick = onClose)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = Color.White.copy(alpha = .7f), fontSize = 16.sp,
            )
        }
    }
}
