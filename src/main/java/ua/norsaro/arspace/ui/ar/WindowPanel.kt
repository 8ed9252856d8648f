package ua.norsaro.arspace.ui.ar

import android.view.TextureView
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import ua.norsaro.arspace.ar.MediaRef
import ua.norsaro.arspace.ar.WindowMarker
import ua.norsaro.arspace.ar.WindowSpec
import ua.norsaro.arspace.ar.WindowStyle
import ua.norsaro.arspace.ui.theme.glass

/**
 * Вікно в AR на його маркері: панель у вигляді стилю із заголовком, написом і фото, на її нижньому краї кнопка медіа.
 * Відкрите відео ([video]) грає в самій панелі.
 */
@Composable
internal fun WindowPanel(w: WindowMarker, spec: WindowSpec, focalPx: Float, playing: Boolean, video: Boolean, onMedia: () -> Unit) {
    // The panel is laid out at 320 dp a metre and scaled to the pixels a metre spans at its depth,
    // so its text shrinks with distance like the window itself.
    val base = with(LocalDensity.current) { 320.dp.toPx() }
    val px = w.scale * focalPx / w.depth
    val (look, ink) = spec.style.look(Color(spec.color))
    val font = if (spec.style == WindowStyle.TERMINAL) FontFamily.Monospace else null
    val m = spec.media
    Column(
        Modifier.anchorBottomCenter(w.x, w.y + spec.h * base / 2f).graphicsLayer { scaleX = px / base; scaleY = px / base }
            .size((spec.w * 320).dp, (spec.h * 320).dp).then(look).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (spec.title.isNotBlank()) Text(
            spec.title, color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = font,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        if (video && m != null) WindowVideo(m, Modifier.weight(1f).fillMaxWidth())
        else {
            if (spec.text.isNotBlank()) Text(
                spec.text, color = ink, fontSize = 13.sp, fontFamily = font, textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
            )
            rememberWindowPhoto(spec.photo)?.let {
                Image(it.asImageBitmap(), null, Modifier.weight(1f).fillMaxWidth().clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Fit)
            }
        }
    }
    if (m == null) return
    Text(
        if (playing) "■ ${m.label}" else "▶ ${m.label}",
        Modifier.anchorBottomCenter(w.x, w.y + spec.h * px / 2f).clip(RoundedCornerShape(50))
            .background(Color(0xCC0E1830)).clickable(onClick = onMedia)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = Color.White, fontSize = 13.sp,
    )
}

/** Тло й рамка панелі та колір її напису для стилю; [c] — колір вікна. */
private fun WindowStyle.look(c: Color): Pair<Modifier, Color> = when (this) {
    WindowStyle.GLASS -> Modifier.glass() to Color.White
    WindowStyle.NEON -> face(RoundedCornerShape(14.dp), Color(0xE60B0B1E), c) to c
    WindowStyle.NOTE -> face(RoundedCornerShape(2.dp), Color(0xFFFFE58A)) to Color(0xFF3A3000)
    WindowStyle.BUBBLE -> face(RoundedCornerShape(28.dp), Color.White) to Color(0xFF0E1830)
    WindowStyle.SIGN -> face(RoundedCornerShape(6.dp), Color(0xFF7A4E2A), Color(0xFF4A2E16)) to Color(0xFFFFF3DC)
    WindowStyle.TERMINAL -> face(RoundedCornerShape(4.dp), Color(0xF0050A05)) to Color(0xFF3CFF7A)
    WindowStyle.HOLO -> face(RoundedCornerShape(16.dp), c.copy(alpha = 0.2f), c) to c
    WindowStyle.POSTER -> face(RoundedCornerShape(0.dp), c) to Color.Black
}

private fun face(shape: Shape, bg: Color, edge: Color? = null): Modifier =
    Modifier.clip(shape).background(bg).then(if (edge != null) Modifier.border(2.dp, edge, shape) else Modifier)

/** Відео вікна: прямий файл грає ExoPlayer на TextureView, посилання сервісу відкривається у WebView. */
@Composable
private fun WindowVideo(m: MediaRef, modifier: Modifier) {
    if (m.isEmbed) {
        AndroidView(
            {
                WebView(it).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // Without a client the service's redirects would leave for the browser.
                    webViewClient = WebViewClient()
                    loadUrl(m.url)
                }
            },
            modifier, onRelease = WebView::destroy,
        )
        return
    }
    val context = LocalContext.current
    val player = remember(m.url) { ExoPlayer.Builder(context).build() }
    DisposableEffect(player) {
        player.setMediaItem(MediaItem.fromUri(m.url))
        player.prepare()
        player.play()
        // Closing the video or the panel leaving releases the player.
        onDispose { player.release() }
    }
    AndroidView({ TextureView(it).apply { player.setVideoTextureView(this) } }, modifier)
}
