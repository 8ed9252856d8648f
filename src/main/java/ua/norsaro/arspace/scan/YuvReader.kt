/*
 * Samples single pixels straight from a live image's YUV_420_888 planes without copying them, so
 * it is only usable while that Image stays open.
 */
package ua.norsaro.arspace.scan

import android.media.Image

/** Пер-піксельне читання YUV_420_888 плейна (rowStride/pixelStride враховані). */
class YuvReader(img: Image) {
    val w = img.width; val h = img.height
    private val yB = img.planes[0].buffer; private val yRow = img.planes[0].rowStride; private val yPix = img.planes[0].pixelStride
    private val uB = img.planes[1].buffer; private val vB = img.planes[2].buffer
    private val uvRow = img.planes[1].rowStride; private val uvPix = img.planes[1].pixelStride

    fun rgb(x: Int, y: Int): Int {
        val xx = x.coerceIn(0, w - 1); val yy = y.coerceIn(0, h - 1)
        // Coordinates are clamped to the image first. Chroma is indexed at half resolution on both
        // axes, and U and V share one index. Out-of-range offsets give opaque gray.
        val yi = yy * yRow + xx * yPix; val ui = (yy shr 1) * uvRow + (xx shr 1) * uvPix
        if (yi >= yB.limit() || ui >= uB.limit() || ui >= vB.limit()) return 0xFF808080.toInt()
        return yuvToRgb(yB[yi].toInt() and 0xFF, uB[ui].toInt() and 0xFF, vB[ui].toInt() and 0xFF)
    }
}
