/*
 * Draws GL_LINES segments (each pair of xyz vertices is one segment) in a flat colour, fades them
 * in from low to high y by a progress value, and can hide them behind a real-world depth map.
 * create() must run first to build the program and find its locations. draw() and drawDynamic()
 * both go through begin(), which sets uniforms, blending, depth writes and line width, and end(),
 * which restores depth writes and line width. draw() keeps a GpuLines' data in a VBO tied to a
 * generation number, while drawDynamic() copies a float array into a reused client-side buffer on
 * every call.
 */
package ua.norsaro.arspace.ar.gl

import android.opengl.GLES20

/** Draws projected polyline sets with a given MVP and color. */
class LineRenderer {
    private var program = 0
    private var aPos = 0
    private var uMvp = 0
    private var uColor = 0
    private var uProgress = 0
    private var uMinY = 0
    private var uMaxY = 0
    private var uDepth = 0
    private var uDepthUv = 0
    private var uViewport = 0
    private var uOcclude = 0

    fun create() {
        program = GlUtil.program(VS, FS)
        aPos = GLES20.glGetAttribLocation(program, "a_Position")
        uMvp = GLES20.glGetUniformLocation(program, "u_MVP")
        uColor = GLES20.glGetUniformLocation(program, "u_Color")
        uProgress = GLES20.glGetUniformLocation(program, "u_Progress")
        uMinY = GLES20.glGetUniformLocation(program, "u_MinY")
        uMaxY = GLES20.glGetUniformLocation(program, "u_MaxY")
        uDepth = GLES20.glGetUniformLocation(program, "u_Depth")
        uDepthUv = GLES20.glGetUniformLocation(program, "u_DepthUv")
        uViewport = GLES20.glGetUniformLocation(program, "u_Viewport")
        uOcclude = GLES20.glGetUniformLocation(program, "u_Occlude")
    }

    /** When non-null, lines are hidden behind real geometry. */
    var occlusion: Occlusion? = null

    /**
     * Holds 2048 vertices at first; drawDynamic grows it to the larger of the need and double the
     * capacity.
     */
    private var scratch = GlUtil.floatBuffer(2048 * 3)

    private fun begin(mvp: FloatArray, r: Float, g: Float, b: Float, a: Float,
                      progress: Float, minY: Float, maxY: Float,
                      additive: Boolean, width: Float, occlude: Boolean = false) {
        GLES20.glUseProgram(program)
        // Point u_Depth at texture unit 1 even when occlusion is off.
        val occ = occlusion
        GLES20.glUniform1i(uDepth, 1)
        // Depth is sampled only when the caller asks for it and an enabled occlusion object has a
        // real texture; otherwise u_Occlude = 0 makes occlusionAlpha() return 1.
        val useDepth = occlude && occ != null && occ.enabled && occ.textureId != 0
        if (useDepth) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, occ!!.textureId)
            // Switch back to unit 0 so later texture binds by other code don't replace the depth
            // map on unit 1.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glUniformMatrix3fv(uDepthUv, 1, false, occ.uvTransform, 0)
            GLES20.glUniform2f(uViewport, occ.viewW, occ.viewH)
            GLES20.glUniform1f(uOcclude, 1f)
        } else {
            GLES20.glUniform1f(uOcclude, 0f)
        }
        GLES20.glUniformMatrix4fv(uMvp, 1, false, mvp, 0)
        GLES20.glUniform4f(uColor, r, g, b, a)
        GLES20.glUniform1f(uProgress, progress)
        GLES20.glUniform1f(uMinY, minY)
        GLES20.glUniform1f(uMaxY, maxY)
        GLES20.glEnable(GLES20.GL_BLEND)
        if (additive) GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE)
        else GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        // Lines don't write depth, so overlapping translucent lines don't cut holes in each other.
        GLES20.glDepthMask(false)
        GLES20.glLineWidth(width)
    }

    /**
     * Restores depth writes and line width so later draws start from the defaults.
     */
    private fun end() {
        GLES20.glDisableVertexAttribArray(aPos)
        GLES20.glDepthMask(true)
        GLES20.glLineWidth(1f)
    }

    fun draw(lines: GpuLines, mvp: FloatArray, r: Float, g: Float, b: Float, a: Float,
             progress: Float, minY: Float, maxY: Float, gen: Int, width: Float = 2f, occlude: Boolean = false) {
        if (lines.vertexCount == 0) return
        // A different gen means the VBO id belongs to an older context, so the data is uploaded
        // again into a new buffer.
        if (lines.gen != gen || lines.vbo == 0) {
            val ids = IntArray(1)
            GLES20.glGenBuffers(1, ids, 0)
            lines.vbo = ids[0]
            lines.gen = gen
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, lines.vbo)
            val fb = GlUtil.floatBuffer(lines.data)
            // Size is in bytes, four per float.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, lines.data.size * 4, fb, GLES20.GL_STATIC_DRAW)
        }
        // Static line sets always blend additively.
        begin(mvp, r, g, b, a, progress, minY, maxY, true, width, occlude)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, lines.vbo)
        // Stride 12 is three floats of 4 bytes, read from offset 0 of the bound VBO.
        GLES20.glVertexAttribPointer(aPos, 3, GLES20.GL_FLOAT, false, 12, 0)
        GLES20.glEnableVertexAttribArray(aPos)
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, lines.vertexCount)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        end()
    }

    fun drawDynamic(data: FloatArray, vertexCount: Int, mvp: FloatArray,
                    r: Float, g: Float, b: Float, a: Float, additive: Boolean = false,
                    width: Float = 2f) {
        if (vertexCount <= 0) return
        val n = vertexCount * 3
        if (scratch.capacity() < n) scratch = GlUtil.floatBuffer(maxOf(n, scratch.capacity() * 2))
        scratch.clear(); scratch.put(data, 0, n); scratch.position(0)
        // Progress 1 with the range 0..1 shows every vertex: front = 1.2, so (1.2 - h) * 6 is at
        // least 1.2 and v_A clamps to 1.
        begin(mvp, r, g, b, a, 1f, 0f, 1f, additive, width)
        // With no buffer bound, the pointer below reads straight from scratch in client memory.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glVertexAttribPointer(aPos, 3, GLES20.GL_FLOAT, false, 12, scratch)
        GLES20.glEnableVertexAttribArray(aPos)
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, vertexCount)
        end()
    }

    companion object {
        private const val VS = """
            uniform mat4 u_MVP;
            uniform float u_Progress;
            uniform float u_MinY;
            uniform float u_MaxY;
            attribute vec3 a_Position;
            varying float v_A;
            varying float v_Depth;
            void main() {
                gl_Position = u_MVP * vec4(a_Position, 1.0);
                v_Depth = gl_Position.w;
                float h = clamp((a_Position.y - u_MinY) / max(u_MaxY - u_MinY, 0.001), 0.0, 1.0);
                float front = u_Progress * 1.4 - 0.2;
                v_A = clamp((front - h) * 6.0, 0.0, 1.0);
            }
        """
        /**
         * With progress 0.5 the front sits at 0.5, so a vertex at normalised height 0.4 gets alpha
         * (0.5 - 0.4) * 6 = 0.6; the occlusion factor then scales it again.
         */
        private const val FS = """
            precision mediump float;
            uniform vec4 u_Color;
            varying float v_A;
        ${Occlusion.GLSL}
            void main() {
                gl_FragColor = vec4(u_Color.rgb, u_Color.a * v_A * occlusionAlpha());
            }
        """
    }
}
