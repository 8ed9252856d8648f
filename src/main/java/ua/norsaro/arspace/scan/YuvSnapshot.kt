/*
 * Copies a YUV frame's three planes into arrays so pixels can still be sampled after the Image is
 * closed. It also renders a downscaled bitmap aligned to the view. The only way to build an
 * instance is copy. toViewBitmap maps each bitmap pixel to view coordinates, then through
 * viewToImage to image pixels, and samples them with rgb.
 */
package ua.norsaro.arspace.scan

import android.graphics.Bitmap
import android.media.Image
import java.nio.ByteBuffer

/**
 * Незалежна (копійована) знімка YUV-кадру: три плейни копіюються байтами,
 * тож вихідний Image після цього не потрібен.
 */
class YuvSnapshot private constructor(
    val w: Int,
    val h: Int,
    private val y: ByteArray,
    private val yRow: Int,
    private val yPix: Int,
    private val u: ByteArray,
    private val v: ByteArray,
    private val uvRow: Int,
    private val uvPix: Int
) {
    fun rgb(x: Int, yy0: Int): Int {
        val xx = x.coerceIn(0, w - 1); val yy = yy0.coerceIn(0, h - 1)
        val yi = yy * yRow + xx * yPix; val ui = (yy shr 1) * uvRow + (xx shr 1) * uvPix
        // Uses the same sampling as YuvReader, but checks offsets against the copied array sizes.
        if (yi >= y.size || ui >= u.size || ui >= v.size) return 0xFF808080.toInt()
        return yuvToRgb(y[yi].toInt() and 0xFF, u[ui].toInt() and 0xFF, v[ui].toInt() and 0xFF)
    }

    /**
     * Bitmap шириною targetW px, що покриває view розміром viewW×viewH
     * (view-координати). Повертає (bitmap, масштаб: view px на 1 bitmap px).
     */
    fun toViewBitmap(
        viewToImage: Affine,
        viewW: Int,
        viewH: Int,
        targetW: Int = 400
    ): Pair<Bitmap, Float> {
        // s is view pixels per bitmap pixel; e.g. a 1200×1600 view with targetW 400 gives s = 3
        // and a 400×533 bitmap.
        val s = viewW.toFloat() / targetW
        val bw = targetW
        val bh = (viewH / s).toInt().coerceAtLeast(1)
        val px = IntArray(bw * bh)
        for (by in 0 until bh) {
            // The +0.5 samples each bitmap pixel at its center, not at its corner.
            val vy = (by + 0.5f) * s
            for (bx in 0 until bw) {
                val vx = (bx + 0.5f) * s
                px[by * bw + bx] = rgb(
                    viewToImage.x(vx, vy).toInt(),
                    viewToImage.y(vx, vy).toInt()
                )
            }
        }
        return Bitmap.createBitmap(px, bw, bh, Bitmap.Config.ARGB_8888) to s
    }

    companion object {
        private fun copyBytes(b: ByteBuffer): ByteArray {
            // The duplicate leaves the source buffer's position untouched, and starting at 0
            // copies everything up to the limit.
            val d = b.duplicate(); d.position(0)
            val arr = ByteArray(d.remaining()); d.get(arr)
            return arr
        }

        fun copy(img: Image): YuvSnapshot {
            val p = img.planes
            return YuvSnapshot(
                img.width, img.height,
                copyBytes(p[0].buffer), p[0].rowStride, p[0].pixelStride,
                copyBytes(p[1].buffer), copyBytes(p[2].buffer),
                p[1].rowStride, p[1].pixelStride
            )
        }
    }
}
