package ua.norsaro.arspace.ui.ar

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decodes the window's photo off the main thread, once per dataUrl. */
@Composable
internal fun rememberWindowPhoto(dataUrl: String?): Bitmap? {
    val bmp by produceState<Bitmap?>(null, dataUrl) {
        // A null dataUrl yields null; a new dataUrl restarts decoding while the previous bitmap
        // stays shown until replaced.
        value = dataUrl?.let { withContext(Dispatchers.Default) { WindowPhoto.decode(it) } }
    }
    return bmp
}
