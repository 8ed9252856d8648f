package ua.norsaro.arspace.ar.gl

import android.opengl.GLES11Ext
import android.opengl.GLES20
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import java.nio.FloatBuffer

/**
 * Draws the ARCore camera feed as the scene background, applying the matching display UV
 * transform and keeping the UV mapping in sync with the surface geometry (only recomputed
 * when the view geometry changes or after [invalidate]).
 */
class BackgroundRenderer {

    var textureId = -1
        private set

    private var program = 0
    private var aPos = 0
    private var aTex = 0
    private var uTex = 0
    private var uDim = 0
    private var uTint = 0

    // Multiplier for the camera image; < 1.0 dims it.
    var dim = 1f
    // 0..1 — how much to push the camera image toward a cool tint.
    var tint = 0.08f

    private val quad: FloatBuffer =
        GlUtil.floatBuffer(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
    private val texCoords: FloatBuffer = GlUtil.floatBuffer(8)

    // Crop quad: same NDC as [quad] but x limited to ±0.5; transformed into its own cropCoords.
    private val cropQuad: FloatBuffer =
        GlUtil.floatBuffer(floatArrayOf(-0.5f, -1f, 0.5f, -1f, -0.5f, 1f, 0.5f, 1f))
    private val cropCoords: FloatBuffer = GlUtil.floatBuffer(8)
    private var needsUvUpdate = true

    // Cached region crop: re-transformed only when the region size or the display geometry changes.
    private val regionQuad: FloatBuffer = GlUtil.floatBuffer(8)
    private val regionCoords: FloatBuffer = GlUtil.floatBuffer(8)
    private var regionX = Float.NaN
    private var regionY = Float.NaN
    private var regionVersion = -1
    private var geometryVersion = 0

    fun create() {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        textureId = textures[0]
        // External OES textures allow only CLAMP_TO_EDGE wrapping and non-mipmap filters.
        val target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES
        GLES20.glBindTexture(target, textureId)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)

        program = GlUtil.program(VS, FS)
        aPos = GLES20.glGetAttribLocation(program, "a_Position")
        aTex = GLES20.glGetAttribLocation(program, "a_TexCoord")
        uTex = GLES20.glGetUniformLocation(program, "u_Texture")
        uDim = GLES20.glGetUniformLocation(program, "u_Dim")
        uTint = GLES20.glGetUniformLocation(program, "u_Tint")
        // Forces a UV recompute on the next draw after create().
        needsUvUpdate = true
    }

    fun invalidate() {
        needsUvUpdate = true
    }

    /** Draws the camera feed background. [crop] shows only the central strip (NDC x within ±0.5), stretched over the screen. */
    fun draw(frame: Frame, crop: Boolean = false) {
        // Both UV sets are refreshed together, so switching crop needs no recompute;
        // geometryVersion++ marks the cached region UVs stale.
        if (frame.hasDisplayGeometryChanged() || needsUvUpdate) {
            quad.position(0)
            texCoords.position(0)
            frame.transformCoordinates2d(
                Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES,
                quad,
                Coordinates2d.TEXTURE_NORMALIZED,
                texCoords
            )
            cropQuad.position(0)
            cropCoords.position(0)
            frame.transformCoordinates2d(
                Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES,
                cropQuad,
                Coordinates2d.TEXTURE_NORMALIZED,
                cropCoords
            )
            needsUvUpdate = false
            geometryVersion++
        }
        // Geometry changes are applied above, before this return, so one reported on a frame
        // without an image is not lost.
        if (frame.timestamp == 0L) return // no camera image yet
        drawQuad(if (crop) cropCoords else texCoords)
    }

    /**
     * Draws the camera image within NDC ±[hx], ±[hy], stretched over the whole screen.
     * Does nothing until the camera image and the UV mapping are available.
     */
    fun drawRegion(frame: Frame, hx: Float, hy: Float) {
        // Relies on draw() having run first for this frame: only it clears needsUvUpdate and bumps
        // geometryVersion after a geometry change.
        if (frame.timestamp == 0L || needsUvUpdate) return
        // NaN never compares equal, so the first call always transforms, and -1 differs from
        // geometryVersion, which starts at 0 and counts up. Example: hx = 0.5, hy = 1 gives the
        // same UVs as cropCoords.
        if (regionVersion != geometryVersion || hx != regionX || hy != regionY) {
            regionQuad.position(0)
            regionQuad.put(
                floatArrayOf(-hx, -hy, hx, -hy, -hx, hy, hx, hy)
            )
            // put() left the position at 8; rewind so the transform reads all four corners.
            regionQuad.position(0)
            regionCoords.position(0)
            frame.transformCoordinates2d(
                Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES,
                regionQuad,
                Coordinates2d.TEXTURE_NORMALIZED,
                regionCoords
            )
            regionX = hx
            regionY = hy
            regionVersion = geometryVersion
        }
        drawQuad(regionCoords)
    }

    private fun drawQuad(tc: FloatBuffer) {
        quad.position(0)
        tc.position(0)

        // The background is neither depth-tested nor written to depth; both are re-enabled
        // afterwards for the scene.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glDepthMask(false)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glUseProgram(program)
        GLES20.glUniform1i(uTex, 0)
        GLES20.glUniform1f(uDim, dim)
        GLES20.glUniform1f(uTint, tint)

        // Always the full-screen NDC quad; only the texture coordinates select the crop, so the
        // chosen image area is stretched. a_Position gets z = 0, w = 1 by default.
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, quad)
        GLES20.glVertexAttribPointer(aTex, 2, GLES20.GL_FLOAT, false, 0, tc)
        GLES20.glEnableVertexAttribArray(aPos)
        GLES20.glEnableVertexAttribArray(aTex)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(aPos)
        GLES20.glDisableVertexAttribArray(aTex)

        GLES20.glDepthMask(true)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
    }

    companion object {
        private const val VS = """
            attribute vec4 a_Position;
            attribute vec2 a_TexCoord;
            varying vec2 v_TexCoord;
            void main() {
                gl_Position = a_Position;
                v_TexCoord = a_TexCoord;
            }
        """

        /**
         * With tint 0.08, blue scales by 1.0064, green by 0.9984 and red by 0.9936. Output alpha
         * is 1, so the background is opaque.
         */
        private const val FS = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 v_TexCoord;
            uniform samplerExternalOES u_Texture;
            uniform float u_Dim;
            uniform float u_Tint;
            void main() {
                vec3 c = texture2D(u_Texture, v_TexCoord).rgb;
                vec3 cool = c * vec3(0.92, 0.98, 1.08);
                c = mix(c, cool, u_Tint);
                gl_FragColor = vec4(c * u_Dim, 1.0);
            }
        """
    }
}
