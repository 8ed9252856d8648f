package ua.norsaro.arspace.ui.ar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import android.util.LruCache

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState

import java.io.ByteArrayOutputStream

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Фото до вікна з написом: стискає обране зображення в компактний
 * data-URL (JPEG, base64) і декодує його назад у Bitmap для показу.
 */
object WindowPhoto {
    /** Довга сторона після стиснення. */
    const val MAX_SIDE = 720
    /** Максимальна довжина data-URL у символах. */
    const val MAX_CHARS = 190_000
    private const val PREFIX = "data:image/jpeg;base64,"
    /**
     * The limit counts entries, not bytes, so at most 12 decoded bitmaps are held.
     */
    private val cache = LruCache<Int, Bitmap>(12)

    /** Читає зображення з [uri], масштабує, стискає у JPEG і повертає data-URL. */
    fun encode(context: Context, uri: Uri): String? {
        return try {
            // 1) виміри без повного декодування.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This pass only fills outWidth/outHeight and returns no bitmap. Non-positive sizes
            // mean the image could not be read.
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            val srcW = bounds.outWidth; val srcH = bounds.outHeight
            if (srcW <= 0 || srcH <= 0) return null
            // 2) семплінг ~до MAX_SIDE, щоб не тримати в пам'яті гігант.
            var sample = 1
            // Powers of two keep the long side at or above MAX_SIDE. For example, 4000 px gives
            // sample 4 and about 1000 px, since 4000/8 = 500 < 720.
            while (maxOf(srcW, srcH) / (sample * 2) >= MAX_SIDE) sample *= 2
            // The stream is reopened because the bounds pass consumed the first one.
            val decoded = context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
            } ?: return null
            // 3) поворот за EXIF (щоб фото стояло правильно); помилка читання EXIF — без повороту.
            val orientation = runCatching {
                context.contentResolver.openInputStream(uri)?.use {
                    ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                }
            }.getOrNull()
            // Other orientation values, including mirrored ones, leave the image unrotated.
            val rot = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            val rotated = if (rot != 0f) {
                val m = Matrix().apply { postRotate(rot) }
                Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, m, true)
            } else decoded
            encodeBitmap(rotated)
        } catch (_: Throwable) { null }
    }

    fun encodeBitmap(src: Bitmap): String? {
        // Спершу знижуємо якість, потім розмір, доки data-URL не влізе в MAX_CHARS.
        var side = MAX_SIDE
        var quality = 82
        // Quality goes 82, 70, 58, 46 at 720 px. After that the side shrinks 576, 460, 368, 294,
        // 235, 188, and null is returned once it drops below 160.
        while (side >= 160) {
            val scale = side.toFloat() / maxOf(src.width, src.height)
            // Images already within the side limit are never upscaled.
            val img = if (scale >= 1f) src else Bitmap.createScaledBitmap(
                src, (src.width * scale).roundToInt().coerceAtLeast(1),
                (src.height * scale).roundToInt().coerceAtLeast(1), true)
            val bos = ByteArrayOutputStream()
            img.compress(Bitmap.CompressFormat.JPEG, quality, bos)
            val s = PREFIX + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
            if (s.length <= MAX_CHARS) return s
            if (quality > 55) quality -= 12 else side = (side * 0.8f).toInt()
        }
        return null
    }

    /** Декодує data-URL → Bitmap (кешується). */
    fun decode(dataUrl: String): Bitmap? {
        // Int keys built from hash and length mean the cache never holds the long data-URL
        // strings.
        val key = dataUrl.hashCode() * 31 + dataUrl.length
        cache.get(key)?.let { return it }
        // The prefix is not checked: everything after the first comma is decoded as base64.
        val i = dataUrl.indexOf(',')
        if (i < 0) return null
        val bmp = try {
            val b = Base64.decode(dataUrl.substring(i + 1), Base64.DEFAULT)
            BitmapFactory.decodeByteArray(b, 0, b.size)
        } catch (_: Throwable) { null }
        // Failed decodes are not cached, so they are retried on every call.
        if (bmp != null) cache.put(key, bmp)
        return bmp
    }
}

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
