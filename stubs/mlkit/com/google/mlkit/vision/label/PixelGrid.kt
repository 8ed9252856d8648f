// Part of the stand-in for ML Kit's image labeling and object detection (not served by any
// registry here): the bitmap reduced to a grid of cells, each with its colour and edge strength,
// from which ImageLabeler and ObjectDetector compute their answers.
package com.google.mlkit.vision.label

import android.graphics.Bitmap
import android.graphics.Matrix
import com.google.mlkit.vision.common.InputImage
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

internal class PixelGrid(val bitmap: Bitmap, size: Int) {
    val cols = min(size, bitmap.width)
    val rows = min(size, bitmap.height)
    val r = FloatArray(cols * rows)
    val g = FloatArray(cols * rows)
    val b = FloatArray(cols * rows)
    /** Hue in degrees, saturation and value 0..1. */
    val hue = FloatArray(cols * rows)
    val sat = FloatArray(cols * rows)
    val value = FloatArray(cols * rows)
    val gx = FloatArray(cols * rows)
    val gy = FloatArray(cols * rows)

    init {
        val small = Bitmap.createScaledBitmap(bitmap, cols, rows, true)
        val px = IntArray(cols * rows)
        small.getPixels(px, 0, cols, 0, 0, cols, rows)
        for (i in px.indices) {
            r[i] = (px[i] shr 16 and 0xFF) / 255f
            g[i] = (px[i] shr 8 and 0xFF) / 255f
            b[i] = (px[i] and 0xFF) / 255f
            val mx = max(r[i], max(g[i], b[i])); val mn = min(r[i], min(g[i], b[i]))
            val c = mx - mn
            value[i] = mx
            sat[i] = if (mx > 0f) c / mx else 0f
            hue[i] = when {
                c == 0f -> 0f
                mx == r[i] -> ((g[i] - b[i]) / c + 6f) % 6f * 60f
                mx == g[i] -> ((b[i] - r[i]) / c + 2f) * 60f
                else -> ((r[i] - g[i]) / c + 4f) * 60f
            }
        }
        for (y in 0 until rows) for (x in 0 until cols) {
            val i = y * cols + x
            gx[i] = luma(y * cols + min(x + 1, cols - 1)) - luma(y * cols + max(x - 1, 0))
            gy[i] = luma(min(y + 1, rows - 1) * cols + x) - luma(max(y - 1, 0) * cols + x)
        }
    }

    fun luma(i: Int) = 0.299f * r[i] + 0.587f * g[i] + 0.114f * b[i]
    fun edge(i: Int) = sqrt(gx[i] * gx[i] + gy[i] * gy[i])
    /** A strong edge running along a row or a column, as walls, windows and roofs give. */
    fun straightEdge(i: Int) = edge(i) > EDGE && (abs(gx[i]) > 3f * abs(gy[i]) || abs(gy[i]) > 3f * abs(gx[i]))

    fun isGreen(i: Int) = hue[i] in 70f..170f && sat[i] > 0.2f && value[i] > 0.15f
    fun isBlue(i: Int) = hue[i] in 185f..250f && sat[i] > 0.15f && value[i] > 0.3f
    fun isWhite(i: Int) = sat[i] < 0.12f && value[i] > 0.78f
    fun isGray(i: Int) = sat[i] < 0.25f
    fun isBrown(i: Int) = hue[i] in 15f..45f && sat[i] in 0.25f..0.8f && value[i] in 0.2f..0.75f
    fun isWarm(i: Int) = (hue[i] < 50f || hue[i] > 330f) && sat[i] > 0.45f && value[i] > 0.3f
    fun isBlossom(i: Int) = (hue[i] < 15f || hue[i] > 290f) && sat[i] > 0.45f && value[i] > 0.35f

    /** Share of the cells in rows [from, to) that pass [test]. */
    fun share(from: Int = 0, to: Int = rows, test: (Int) -> Boolean): Float {
        var n = 0
        for (y in from until to) for (x in 0 until cols) if (test(y * cols + x)) n++
        return n.toFloat() / max(1, (to - from) * cols)
    }

    companion object {
        const val EDGE = 0.12f

        /** The image's bitmap turned upright, or null when the image holds no bitmap. */
        fun of(image: InputImage, size: Int): PixelGrid? {
            val bmp = image.bitmapInternal ?: return null
            val upright = if (image.rotationDegrees == 0) bmp else Bitmap.createBitmap(
                bmp, 0, 0, bmp.width, bmp.height,
                Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }, true
            )
            return PixelGrid(upright, size)
        }
    }
}
