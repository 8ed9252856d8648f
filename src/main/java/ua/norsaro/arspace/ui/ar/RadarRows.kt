package ua.norsaro.arspace.ui.ar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Navigation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ua.norsaro.arspace.data.BoardPost
import ua.norsaro.arspace.data.Geo
import ua.norsaro.arspace.data.LatLon
import ua.norsaro.arspace.ui.theme.Palette
import ua.norsaro.arspace.ui.theme.glass

// Рядки списку радара: дописи поруч, потім місця.

@Composable
internal fun BoardHeader() = RadarListHeader("💬 Дописи поруч")

@Composable
internal fun PlacesHeader() = RadarListHeader("📍 Місця поруч")

@Composable
private fun RadarListHeader(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 4.dp, top = 6.dp),
        color = Color.White.copy(alpha = 0.7f),
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Допис поруч: іконка, назва, автор і відстань; торкання відкриває допис. */
@Composable
internal fun BoardPostRow(post: BoardPost, position: LatLon?, onClick: () -> Unit) {
    val distance = position?.let { Geo.distance(it, LatLon(post.lat, post.lon)) }
    RadarRow(
        icon = { Text(postIcon(post), fontSize = 20.sp) },
        title = postTitle(post),
        subtitle = buildString {
            append(postSubtitle(post))
            if (distance != null) append(" · ").append(Geo.formatDistance(distance))
        },
        highlighted = false,
        onClick = onClick,
    ) {}
}

/** Місце поруч: стрілка на нього (за компасом), назва, тип і відстань; відкрите — з галочкою. */
@Composable
internal fun NearbyRow(place: Nearby, heading: Float?, focused: Nearby?, selectedId: String?, onClick: () -> Unit) {
    RadarRow(
        icon = {
            Icon(
                Icons.Rounded.Navigation,
                null,
                modifier = Modifier.size(22.dp).rotate(heading?.let { Geo.delta(it, place.bearing).toFloat() } ?: 0f),
                tint = Palette.holo,
            )
        },
        title = place.name,
        subtitle = place.kind + " · " + Geo.formatDistance(place.distance),
        highlighted = place.id == selectedId || place.id == focused?.id,
        onClick = onClick,
    ) {
        if (place.discovered) Icon(Icons.Rounded.CheckCircle, "Відкрито", tint = Palette.greenLight)
    }
}

@Composable
private fun RadarRow(
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String,
    highlighted: Boolean,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .glass(RoundedCornerShape(16.dp))
            .background(if (highlighted) Palette.blue.copy(alpha = 0.25f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(38.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.08f)),
            contentAlignment = Alignment.Center,
        ) { icon() }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                subtitle, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        trailing()
    }
}
