/*
 * Packs a w×h array of depth millimeters into a two-byte-per-texel LUMINANCE_ALPHA texture on
 * texture unit 1, then switches the active unit back to 0. The texture is created lazily and
 * re-created whenever the caller's glGen differs from the stored one. A direct buffer is reused
 * and only grows. ready becomes true after an upload and only reset clears it.
 */
package ua.norsaro.arspace.ar.gl

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Uploads ARCore depth millimeters as a LUMINANCE_ALPHA GL texture (low byte in L, high byte in A). */
class DepthTexture {

    var textureId = 0
        private set
    var width = 0
        private set
    var height = 0
        private set
    var ready = false
        private set

    private var buf: ByteBuffer = ByteBuffer.allocateDirect(160 * 120 * 2).order(ByteOrder.LITTLE_ENDIAN)
    /**
     * Generation the current texture was made for; a different glGen yields a new texture name.
     */
    private var gen = -1

    fun upload(mm: ShortArray, w: Int, h: Int, glGen: Int) {
        if (w <= 0 || h <= 0) return
        if (textureId == 0 || gen != glGen) {
            val t = IntArray(1)
            GLES20.glGenTextures(1, t, 0)
            textureId = t[0]
            gen = glGen
            // Zeroing the size forces the full glTexImage2D path for the fresh texture.
            width = 0
            height = 0
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
        }
        // For example, 160×120 needs 38400 bytes, exactly the initial capacity.
        val need = w * h * 2
        if (buf.capacity() < need) {
            buf = ByteBuffer.allocateDirect(need).order(ByteOrder.LITTLE_ENDIAN)
        }
        buf.clear()
        // Little-endian order writes the low byte first, so 1000 mm (0x03E8) gives L=0xE8, A=0x03.
        // mm must hold at least w*h values.
        for (i in 0 until w * h) {
            // Pack millimeters into LUMINANCE_ALPHA (2 bytes): L holds low byte, A high.
            buf.putShort(mm[i])
        }
        buf.position(0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        // Rows are 2*w bytes, which need not be a multiple of 4 (w=161 gives 322).
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        if (w == width && h == height) {
            GLES20.glTexSubImage2D(
                GLES20.GL_TEXTURE_2D, 0, 0, 0, w, h,
                GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, buf
            )
        } else {
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, w, h, 0,
                GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, buf
            )
            width = w
            height = h
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        ready = true
    }

    /**
     * Keeps the texture and buffer; the next upload reuses them.
     */
    fun reset() {
        ready = false
    }
}
