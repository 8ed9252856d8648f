// Part of the stand-in for ARCore's com.google.ar.core.Frame (ARCore is not served by any registry
// here): the android.media.Image its acquires hand out, each plane a direct buffer with its strides.
package com.google.ar.core

import android.media.Image
import java.nio.ByteBuffer

internal class FrameImage(
    private val fmt: Int, private val w: Int, private val h: Int, private val time: Long,
    private vararg val parts: Image.Plane,
) : Image() {
    override fun getFormat() = fmt
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = time
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Image.Plane> = arrayOf(*parts)
    override fun close() {}

    class Plane(bytes: ByteArray, private val row: Int, private val pixel: Int) : Image.Plane() {
        private val buf: ByteBuffer = ByteBuffer.allocateDirect(bytes.size).apply { put(bytes); rewind() }
        override fun getRowStride() = row
        override fun getPixelStride() = pixel
        override fun getBuffer() = buf
    }
}
