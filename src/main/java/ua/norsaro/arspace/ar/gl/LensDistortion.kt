package ua.norsaro.arspace.ar.gl

import android.opengl.GLES20
import java.nio.FloatBuffer

/**
 * Two things HMDs do that a phone can't avoid:
 *
 * 1. Pre-distort. A real lens images a *flat* screen onto the eye, so the screen
 *    must be warped the opposite way first or the picture comes out pincushioned.
 *    This class draws the finished side-by-side frame through the inverse warp.
 *
 * 2. Chromatic aberration. A lens can't focus red, green and blue to the same point
 *    (different refractive index), so each channel is fetched at its own radius and
 *    they never converge. The renderer draws into this FBO so we can do it in one pass.
 */
class LensDistortion {

    private var program = 0
    private var aPos = 0
    private var uTex = 0
    private var uK = 0
    private var uAspect = 0
    private var uZoom = 0
    private var uGrid = 0

    private var fbo = 0
    private var colorTex = 0
    private var depthRb = 0
    private var w = 0
    private var h = 0
    /**
     * -1 never matches a real context generation, so the first begin() always allocates.
     */
    private var gen = -1

    private val quad: FloatBuffer = GlUtil.floatBuffer(floatArrayOf(
        -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))

    /** Barrel strength for the centre of the lens. */
    var k1 = 0.34f
    /** Extra r^4 term of the barrel. */
    var k2 = 0.55f
    /** >1 zooms the scene in so distortion never folds the image in on itself. */
    var zoom = 1.25f
    /**
     * When set, green lines are drawn over the output at 8 cells per eye height, placed in source
     * coordinates so they bend with the warp.
     */
    var grid = false

    fun create() {
        program = GlUtil.program(VS, FS)
        aPos    = GLES20.glGetAttribLocation(program, "a_Pos")
        uTex    = GLES20.glGetUniformLocation(program, "u_Tex")
        uK      = GLES20.glGetUniformLocation(program, "u_K")
        uAspect = GLES20.glGetUniformLocation(program, "u_Aspect")
        uZoom   = GLES20.glGetUniformLocation(program, "u_Zoom")
        uGrid   = GLES20.glGetUniformLocation(program, "u_Grid")
    }

    /** Call before the scene draws. False if the off-screen target couldn't be made. */
    fun begin(width: Int, height: Int, glGen: Int): Boolean {
        // Returns false until create() has built the program, and also for an empty surface.
        if (program == 0 || width <= 0 || height <= 0) return false
        // Rebuild on first use, after the GL context generation changes, or when the surface size
        // changes.
        if (fbo == 0 || gen != glGen || width != w || height != h) {
            if (!allocate(width, height, glGen)) return false
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
        GLES20.glViewport(0, 0, w, h)
        // Depth is cleared too because the scene depth-tests against the attached renderbuffer.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        return true
    }

    /** Call after. Leaves the default framebuffer bound, covering the full screen. */
    fun end() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        // The FBO matches the surface size, so w by h covers the whole screen.
        GLES20.glViewport(0, 0, w, h)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

        // The full-screen quad has no meaningful depth, so the depth test is turned off. It is
        // always re-enabled afterwards, whatever it was before.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glUseProgram(program)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, colorTex)
        GLES20.glUniform1i(uTex, 0)
        // Worked example with the defaults, green channel, point at radius 0.5: 1 + 0.34*0.25 +
        // 0.55*0.0625 = 1.119, and 0.5*1.119/1.25 samples at radius 0.448. At radius 1.0 the
        // sample lands at 1.89/1.25 = 1.512, past the eye's half, so that pixel is black.
        GLES20.glUniform2f(uK, k1, k2)
        // The shader works in eye-local units where each eye spans one height wide,
        // so the aspect is the per-eye width over the height.
        GLES20.glUniform1f(uAspect, (w / 2f) / h)
        GLES20.glUniform1f(uZoom, zoom)
        GLES20.glUniform1f(uGrid, if (grid) 1f else 0f)

        // The attribute pointer reads from the buffer's current position, so it is rewound first.
        quad.position(0)
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, quad)
        GLES20.glEnableVertexAttribArray(aPos)
        // The quad's vertex order makes two triangles that cover clip space from -1 to 1.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(aPos)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
    }

    private fun allocate(width: Int, height: Int, glGen: Int): Boolean {
        // Old ids are deleted only within the same context. After a context change they no longer
        // refer to our objects, and deleting them could remove objects that now belong to someone
        // else.
        if (gen == glGen) release()

        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0); colorTex = ids[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, colorTex)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        // Clamp, not repeat, so samples just past the edge don't wrap around.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        // Null data reserves storage without uploading anything. The scene fills it every frame.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)

        GLES20.glGenRenderbuffers(1, ids, 0); depthRb = ids[0]
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthRb)
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height)

        GLES20.glGenFramebuffers(1, ids, 0); fbo = ids[0]
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D, colorTex, 0)
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
            GLES20.GL_RENDERBUFFER, depthRb)

        // The framebuffer is unbound before returning, so begin() always binds it explicitly.
        val ok = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) == GLES20.GL_FRAMEBUFFER_COMPLETE
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)

        // Size and generation are recorded even on failure. fbo is then 0, so the next begin()
        // tries again.
        w = width; h = height; gen = glGen
        if (!ok) { release(); return false }
        return true
    }

    private fun release() {
        if (fbo != 0) GLES20.glDeleteFramebuffers(1, intArrayOf(fbo), 0)
        if (colorTex != 0) GLES20.glDeleteTextures(1, intArrayOf(colorTex), 0)
        if (depthRb != 0) GLES20.glDeleteRenderbuffers(1, intArrayOf(depthRb), 0)
        // Zeroed ids make release() safe to repeat and force begin() to reallocate.
        fbo = 0; colorTex = 0; depthRb = 0
    }

    companion object {
        /**
         * Maps clip space -1..1 to uv 0..1 across the whole side-by-side frame.
         */
        private const val VS = """
            attribute vec2 a_Pos;
            varying vec2 v_Uv;
            void main() {
                gl_Position = vec4(a_Pos, 0.0, 1.0);
                v_Uv = a_Pos * 0.5 + 0.5;
            }
        """

        // For each output pixel we *sample* where the scene was before it was warped,
        // so we run the barrel in reverse: an outward push becomes a pincushion pull.
        // Each channel gets its own k to fake chromatic aberration - red over-shrunk,
        // blue under-shrunk, so they fall apart toward the rim the way dispersion does.
        private const val FS = """
            precision mediump float;
            varying vec2 v_Uv;
            uniform sampler2D u_Tex;
            uniform vec2 u_K;
            uniform float u_Aspect;
            uniform float u_Zoom;
            uniform float u_Grid;
            // eye-local point (-1..1 in height units) -> source uv in the full frame
            vec2 src(vec2 p, float eye, float k) {
                float r2 = dot(p, p);
                vec2 q = p * (1.0 + k * (u_K.x * r2 + u_K.y * r2 * r2)) / u_Zoom;
                vec2 e = vec2(q.x / u_Aspect, q.y) * 0.5 + 0.5;
                return vec2((e.x + eye) * 0.5, e.y);
            }
            void main() {
                float eye = v_Uv.x < 0.5 ? 0.0 : 1.0;
                vec2 e = vec2(v_Uv.x * 2.0 - eye, v_Uv.y) * 2.0 - 1.0;
                vec2 p = vec2(e.x * u_Aspect, e.y);
                vec2 ur = src(p, eye, 1.02);
                vec2 ug = src(p, eye, 1.0);
                vec2 ub = src(p, eye, 0.97);
                // outside the eye's half of the frame - black, so the eyes never bleed into each other
                vec2 lg = vec2(ug.x * 2.0 - eye, ug.y);
                if (lg.x < 0.0 || lg.x > 1.0 || lg.y < 0.0 || lg.y > 1.0) {
                    gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);
                    return;
                }
                vec3 c = vec3(texture2D(u_Tex, ur).r, texture2D(u_Tex, ug).g, texture2D(u_Tex, ub).b);
                if (u_Grid > 0.5) {
                    vec2 g = abs(fract(vec2(lg.x * u_Aspect, lg.y) * 8.0 + 0.5) - 0.5);
                    float line = 1.0 - smoothstep(0.0, 0.04, min(g.x, g.y));
                    c = mix(c * 0.6, vec3(0.3, 1.0, 0.6), line);
                }
                // soft vignette at the lens edge
                float edge = smoothstep(1.0, 0.85, length(p) / max(u_Aspect, 1.0) * 0.8);
                gl_FragColor = vec4(c * edge, 1.0);
            }
        """
    }
}
