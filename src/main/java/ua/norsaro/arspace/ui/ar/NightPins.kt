/*
 * Draws posts as tappable pins over the full camera area. Nothing is drawn without a position, a
 * heading and at least one post. A missing pitch counts as level (0). The layer measures the
 * canvas in pixels, chooses a focal length, and passes both to compassPins for screen coordinates.
 * It then places one clickable column per projected pin: an icon circle above a title and distance
 * label.
 */
package ua.norsaro.arspace.ui.ar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlin.math.tan
import ua.norsaro.arspace.data.BoardPost
import ua.norsaro.arspace.data.Geo
import ua.norsaro.arspace.data.LatLon

/**
 * Draws posts as tappable pins projected over the camera view, using the
 * device position, compass heading and pitch. Each pin shows the post icon
 * in a ringed circle and a title pill with the distance.
 */
@Composable
fun CompassPinsLayer(
    posts: List<BoardPost>,
    position: LatLon?,
    heading: Float?,
    pitch: Float?,
    focalPx: Float,
    onTap: (BoardPost) -> Unit,
) {
    // Pitch is not checked here because a null pitch falls back to 0 in the projection call below.
    if (position == null || heading == null || posts.isEmpty()) return
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        // Canvas size is taken in pixels so it matches the pixel coordinates the projection
        // returns and the pixel offsets used for placement.
        val canvasW = with(density) { maxWidth.toPx() }
        val canvasH = with(density) { maxHeight.toPx() }
        // Without a usable focal length, assume a 60deg horizontal field of view.
        val effectiveFocal = if (focalPx > 200f) focalPx
        else canvasW / (tan(Math.toRadians(30.0)).toFloat() * 2f)
        // Focal values of 200 px or less use the fallback. For example, a canvas 1080 px wide
        // gives 1080 / (0.577 × 2) ≈ 935 px.
        val projected = compassPins(posts, position, heading, pitch ?: 0f, effectiveFocal, canvasW, canvasH)
        val pinSize = 44.dp
        // Offsetting by half the 44dp pin size puts the pin circle's top-left 22dp up and left of
        // the projected point.
        val half = with(density) { 22.dp.toPx() }

        for (pin in projected) {
            // Keying by post id keeps each pin's composition state with its post when the
            // projected list changes order or contents.
            key(pin.post.id) {
                // The lambda form of offset applies at placement time. Clipping before clickable
                // bounds the ripple to the rounded shape. The 2dp padding after clickable stays
                // inside the tap area.
                Column(
                    modifier = Modifier
                        .offset { IntOffset((pin.x - half).roundToInt(), (pin.y - half).roundToInt()) }
                        .widthIn(max = 150.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .clickable { onTap(pin.post) }
                        .padding(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The circle has a translucent dark fill, with a blue border for posts flagged
                    // mine and a pink border otherwise.
                    Box(
                        Modifier
                            .size(pinSize)
                            .clip(CircleShape)
                            .background(Color(0xCC0E1830))
                            .border(2.dp, if (pin.post.mine) Color(0xFF2F6BFF) else Color(0xFFFF2D95), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The post's icon text is centred in the circle at 20sp.
                        Text(
                            postIcon(pin.post),
                            fontSize = 20.sp,
                        )
                    }
                    // Title pill with the distance.
                    Text(
                        "${postTitle(pin.post)} · ${Geo.formatDistance(pin.distanceM)}",
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        modifier = Modifier
                            .padding(top = 3.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xB30E1830))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
            }
        }
    }
}
