package ua.norsaro.arspace.scan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import kotlin.math.sqrt

/**
 * Фото → об'ємна хмара точок. Предмет відділяється від тла за кольором країв кадру,
 * товщина росте від контуру до середини (до ±[HEIGHT_M]/4 у найглибшій точці силуету),
 * кожен піксель дає точку спереду й ззаду. Висота моделі — [HEIGHT_M].
 */
object PhotoTo3D {
    private const val HEIGHT_M = 0.4f
    private const val MAX_SIDE = 160
    private const val LOAD_SIDE = 512

    /** Декодує зображення зменшеним приблизно до [LOAD_SIDE]; null, якщо його не прочитати. */
    fun load(context: Context, uri: Uri): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= LOAD_SIDE) sample *= 2
        return context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    }

    /** Центральний квадрат кадру, де зазвичай стоїть предмет. */
    fun cropCenter(bmp: Bitmap): Bitmap {
        val side = minOf(bmp.width, bmp.height)
        return Bitmap.createBitmap(bmp, (bmp.width - side) / 2, (bmp.height - side) / 2, side, side)
    }

    fun convert(src: Bitmap): ScanCloud {
        val k = minOf(1f, MAX_SIDE.toFloat() / maxOf(src.width, src.height))
        val bmp = if (k < 1f) Bitmap.createScaledBitmap(
            src, maxOf(1, (src.width * k).toInt()), maxOf(1, (src.height * k).toInt()), true) else src
        val w = bmp.width; val h = bmp.height
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)

        // Тло — середній колір рамки кадру; предмет — пікселі, помітно інші за кольором.
        var br = 0L; var bg = 0L; var bb = 0L; var bn = 0
        for (i in px.indices) {
            val x = i % w; val y = i / w
            if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
                br += (px[i] shr 16) and 0xFF; bg += (px[i] shr 8) and 0xFF; bb += px[i] and 0xFF; bn++
            }
        }
        val mask = BooleanArray(px.size) { i ->
            val dr = ((px[i] shr 16) and 0xFF) - br / bn
            val dg = ((px[i] shr 8) and 0xFF) - bg / bn
            val db = (px[i] and 0xFF) - bb / bn
            dr * dr + dg * dg + db * db > 40 * 40
        }
        // Однотонне фото чи предмет на весь кадр — беремо весь кадр.
        val fg = mask.count { it }
        if (fg < px.size / 20 || fg > px.size * 95 / 100) mask.fill(true)

        // Відстань до краю силуету (два проходи chamfer 3-4).
        val big = Int.MAX_VALUE / 2
        val dist = IntArray(px.size) { if (mask[it]) big else 0 }
        fun at(x: Int, y: Int) = if (x < 0 || y < 0 || x >= w || y >= h) 0 else dist[y * w + x]
        for (y in 0 until h) for (x in 0 until w) {
            val i = y * w + x
            if (dist[i] == 0) continue
            dist[i] = minOf(dist[i], at(x - 1, y) + 3, at(x, y - 1) + 3, at(x - 1, y - 1) + 4, at(x + 1, y - 1) + 4)
        }
        for (y in h - 1 downTo 0) for (x in w - 1 downTo 0) {
            val i = y * w + x
            if (dist[i] == 0) continue
            dist[i] = minOf(dist[i], at(x + 1, y) + 3, at(x, y + 1) + 3, at(x + 1, y + 1) + 4, at(x - 1, y + 1) + 4)
        }
        val dMax = maxOf(1, dist.max())

        var top = h; var bottom = -1
        for (i in px.indices) if (mask[i]) { top = minOf(top, i / w); bottom = maxOf(bottom, i / w) }
        val scale = HEIGHT_M / (bottom - top + 1)
        val depth = HEIGHT_M * 0.25f

        val n = mask.count { it } * 2
        val xyz = FloatArray(n * 3)
        val rgb = IntArray(n)
        var j = 0
        for (i in px.indices) {
            if (!mask[i]) continue
            val t = depth * sqrt(dist[i].toFloat() / dMax)
            val x = (i % w - w / 2f) * scale
            val y = (bottom - i / w) * scale
            for (z in floatArrayOf(t, -t)) {
                xyz[j * 3] = x; xyz[j * 3 + 1] = y; xyz[j * 3 + 2] = z
                rgb[j] = px[i] or (0xFF shl 24)
                j++
            }
        }
        ScanAccumulator.groundInPlace(xyz, n)
        return ScanCloud(xyz, rgb, scale)
    }
}
