package ua.norsaro.arspace.ui.ar

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads a remote image (blocking). Returns null on any failure.
 */
private fun loadRemoteBitmap(url: String): Bitmap? = runCatching {
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
        // Eight seconds each for connecting and reading; a timeout throws and yields null.
        connectTimeout = 8000
        readTimeout = 8000
    }
    connection.inputStream.use { BitmapFactory.decodeStream(it) }
}.getOrNull()
