/*
 * Draws a point cloud as GLES2 GL_POINTS, with each vertex stored as six interleaved floats (xyz
 * position, then rgb colour). create must run first on the GL thread: it links the shader pair and
 * caches every attribute and uniform location. Each draw call first runs upload, which keeps one
 * VBO per GpuPoints and copies only points appended since the last copy, then sets uniforms and
 * issues the draw. The gen value passed to draw invalidates a cached VBO id when it differs from
 * the one stored on the points. A depth texture can optionally fade points that sit behind real
 * geometry.
 */
package ua.norsaro.arspace.ar.gl

import android.opengl.GLES20
import java.nio.FloatBuffer

/** Draws GpuPoints as real GL points (GLES2), coloured from each point's stored RGB. */
class PointRenderer {
    /**
     * Stays 0 until create runs; every location below is looked up from this program.
     */
    private var program = 0
    private var aPos = 0; private var aCol = 0
    private var uModel = 0; private var uView = 0; private var uProj = 0
    private var uPointScale = 0; private var uTime = 0; private var uProgress = 0
    private var uMinY = 0; private var uMaxY = 0; private var uHolo = 0; private var uScanGlow = 0; private var uOpacity = 0
    private var uOcclude = 0; private var uDepth = 0; private var uDepthUv = 0; private var uViewport = 0

    /**
     * When null, disabled, or without a texture, draw clears u_Occlude and points are never faded.
     */
    var occlusion: Occlusion? = null

    /**
     * Holds 8192 points' worth of floats (three per point at six floats a point, so 4096 points)
     * until scratchFor grows it.
     */
    private var scratch = GlUtil.floatBuffer(3 * 8192)

    fun create() {
        program = GlUtil.program(VS, FS)
        aPos = GLES20.glGetAttribLocation(program, "a_Position")
        aCol = GLES20.glGetAttribLocation(program, "a_Color")
        uModel = GLES20.glGetUniformLocation(program, "u_Model")
        uView = GLES20.glGetUniformLocation(program, "u_View")
        uProj = GLES20.glGetUniformLocation(program, "u_Proj")
        uPointScale = GLES20.glGetUniformLocation(program, "u_PointScale")
        uTime = GLES20.glGetUniformLocation(program, "u_Time")
        uProgress = GLES20.glGetUniformLocation(program, "u_Progress")
        uMinY = GLES20.glGetUniformLocation(program, "u_MinY")
        uMaxY = GLES20.glGetUniformLocation(program, "u_MaxY")
        uHolo = GLES20.glGetUniformLocation(program, "u_Holo")
        uScanGlow = GLES20.glGetUniformLocation(program, "u_ScanGlow")
        uOpacity = GLES20.glGetUniformLocation(program, "u_Opacity")
        uDepth = GLES20.glGetUniformLocation(program, "u_Depth")
        uDepthUv = GLES20.glGetUniformLocation(program, "u_DepthUv")
        uViewport = GLES20.glGetUniformLocation(program, "u_Viewport")
        uOcclude = GLES20.glGetUniformLocation(program, "u_Occlude")
    }

    /**
     * Grows to at least double the old size, so a capacity of 24576 asked for 30000 becomes 49152.
     * The same buffer is returned every time, so its contents are only valid until the next call.
     */
    private fun scratchFor(floats: Int): FloatBuffer {
        if (scratch.capacity() < floats) {
            scratch = GlUtil.floatBuffer(maxOf(floats, scratch.capacity() * 2))
        }
        scratch.clear()
        return scratch
    }

    private fun upload(p: GpuPoints, gen: Int) {
        // A gen mismatch means the stored vbo id is no longer trusted, so it is dropped and marked
        // dirty, forcing a new buffer and a full re-upload.
        if (p.gen != gen) { p.vbo = 0; p.gen = gen; p.dirty = true }
        if (p.vbo == 0) {
            val id = IntArray(1); GLES20.glGenBuffers(1, id, 0); p.vbo = id[0]; p.dirty = true
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, p.vbo)
        // glBufferData with a null pointer leaves the store's contents undefined, so uploaded
        // resets to 0 and every point is re-sent by the append step below.
        if (p.dirty || p.count > p.gpuCapacity) {
            // (Re)allocate to the current size (fresh contents required).
            val cap = maxOf(p.count, (p.data.size / 6).coerceAtLeast(1))
            // The store is sized to the larger of count and the points data can hold, so appends
            // within that room only need glBufferSubData. With count 100 and data.size 1200 it
            // gets 200 points, which is 4800 bytes.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, cap * 6 * 4, null, GLES20.GL_DYNAMIC_DRAW)
            p.gpuCapacity = cap; p.uploaded = 0; p.dirty = false
        }
        // Append only the points added since the last upload.
        if (p.count > p.uploaded) {
            // n counts floats, while GL offsets count bytes. With uploaded 10 and count 15, n is
            // 30, the byte offset is 240 and the byte length is 120.
            val n = (p.count - p.uploaded) * 6
            val fb = scratchFor(n)
            fb.put(p.data, p.uploaded * 6, n)
            // put advanced the position past the copied data, and GL reads from the current
            // position, so it must be rewound.
            fb.position(0)
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, p.uploaded * 6 * 4, n * 4, fb)
            p.uploaded = p.count
        }
    }

    fun draw(
        p: GpuPoints, model: FloatArray, view: FloatArray, proj: FloatArray,
        style: PointStyle, time: Float, pixelsPerUnitAt1m: Float, modelScale: Float, gen: Int,
    ) {
        // An empty cloud skips both the upload and the draw.
        if (p.count == 0) return
        upload(p, gen)

        GLES20.glUseProgram(program)
        GLES20.glUniformMatrix4fv(uModel, 1, false, model, 0)
        GLES20.glUniformMatrix4fv(uView, 1, false, view, 0)
        GLES20.glUniformMatrix4fv(uProj, 1, false, proj, 0)
        // The vertex shader multiplies this by 1.35, divides by view distance and clamps to 1.5–64
        // px. For example, 0.01 × 1 × 1000 = 10, which gives 6.75 px at 2 m.
        GLES20.glUniform1f(uPointScale, style.worldSize * modelScale * pixelsPerUnitAt1m)
        GLES20.glUniform1f(uTime, time)
        GLES20.glUniform1f(uProgress, style.progress)
        GLES20.glUniform1f(uMinY, style.minY)
        GLES20.glUniform1f(uMaxY, style.maxY)
        GLES20.glUniform1f(uHolo, style.holo)
        GLES20.glUniform1f(uScanGlow, style.scanGlow)
        GLES20.glUniform1f(uOpacity, style.opacity)

        val occ = occlusion
        if (style.occlude && occ != null && occ.enabled && occ.textureId != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, occ.textureId)
            // Unit 0 is made active again so that later texture binds elsewhere do not overwrite
            // the depth texture on unit 1.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glUniform1i(uDepth, 1)
            GLES20.glUniformMatrix3fv(uDepthUv, 1, false, occ.uvTransform, 0)
            GLES20.glUniform2f(uViewport, occ.viewW, occ.viewH)
            GLES20.glUniform1f(uOcclude, 1f)
        } else {
            // The sampler still names unit 1, but the fragment shader returns before sampling
            // whenever u_Occlude is below 0.5.
            GLES20.glUniform1i(uDepth, 1)
            GLES20.glUniform1f(uOcclude, 0f)
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, p.vbo)
        // The stride is 24 bytes (six floats), and colour starts 12 bytes in, after xyz.
        GLES20.glVertexAttribPointer(aPos, 3, GLES20.GL_FLOAT, false, 24, 0)
        GLES20.glVertexAttribPointer(aCol, 3, GLES20.GL_FLOAT, false, 24, 12)
        GLES20.glEnableVertexAttribArray(aPos)
        GLES20.glEnableVertexAttribArray(aCol)

        GLES20.glEnable(GLES20.GL_BLEND)
        // Additive glow turns depth writes off so overlapping points don't cull each other. Depth
        // writes are turned back on after the draw so later draws get the default.
        if (style.additive) {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE) // additive glow
            GLES20.glDepthMask(false)
        } else {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            GLES20.glDepthMask(true)
        }
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, p.count)
        GLES20.glDepthMask(true)

        // Leaves the attribute arrays and buffer binding clear for other renderers.
        GLES20.glDisableVertexAttribArray(aPos)
        GLES20.glDisableVertexAttribArray(aCol)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    /**
     * The reveal front, u_Progress*1.4-0.2, sweeps from -0.2 to 1.2, so every normalized height h
     * from 0 to 1 starts hidden and ends placed. At progress 0.5, a point with h 0.3 and rnd 0
     * gets t = 1 and sits in place; one at h 0.6 gets t = 0, floats 0.7 span above its place plus
     * random scatter, and is invisible with alpha e = 0. In the fragment shader, depth-texture
     * readings below 0.05 and UVs outside 0–1 count as no occlusion. Otherwise alpha fades to 0
     * over 0.12 beyond a margin of 0.08 + 0.04 × view depth.
     */
    companion object {
        // Particle reveal rising with u_Progress, optional holographic tint, scan band and flicker.
        private const val VS = """
            uniform mat4 u_Model;
            uniform mat4 u_View;
            uniform mat4 u_Proj;
            uniform float u_PointScale;
            uniform float u_Time;
            uniform float u_Progress;
            uniform float u_MinY;
            uniform float u_MaxY;
            uniform float u_Holo;
            uniform float u_ScanGlow;
            attribute vec3 a_Position;
            attribute vec3 a_Color;
            varying vec3 v_Color;
            varying float v_Alpha;
            varying float v_Depth;

            float hash(vec3 p) {
                return fract(sin(dot(p, vec3(12.9898, 78.233, 45.164))) * 43758.5453);
            }

            void main() {
                float span = max(u_MaxY - u_MinY, 0.001);
                float h = clamp((a_Position.y - u_MinY) / span, 0.0, 1.0);
                float rnd = hash(a_Position * 17.0);
                float front = u_Progress * 1.4 - 0.2;
                float t = clamp((front - h) * 6.0 + rnd * 0.5, 0.0, 1.0);
                float e = t * t * (3.0 - 2.0 * t);
                vec3 scatter = (vec3(rnd, fract(rnd * 7.31), fract(rnd * 3.17)) - 0.5) * vec3(1.4, 0.8, 1.4) * span
                             + vec3(0.0, span * 0.7, 0.0);
                vec3 pos = mix(a_Position + scatter, a_Position, e);
                pos.x += u_Holo * span * 0.004 * sin(u_Time * 6.0 + h * 40.0);

                vec4 viewPos = u_View * u_Model * vec4(pos, 1.0);
                gl_Position = u_Proj * viewPos;
                v_Depth = -viewPos.z;
                float dist = max(-viewPos.z, 0.05);
                gl_PointSize = clamp((u_PointScale * 1.35) / dist, 1.5, 64.0);

                float lum = dot(a_Color, vec3(0.299, 0.587, 0.114));
                vec3 holoCol = mix(vec3(0.05, 0.30, 1.0), vec3(0.62, 0.93, 1.0), clamp(lum * 1.25, 0.0, 1.0));
                float band = fract(u_Time * 0.3);
                float scan = smoothstep(0.035, 0.0, abs(h - band)) * u_ScanGlow;
                vec3 col = mix(a_Color, holoCol, u_Holo);
                col += (scan + (1.0 - e) * 0.6) * vec3(0.35, 0.8, 1.0);
                v_Color = col;
                float flicker = 1.0 - u_Holo * 0.22 * (0.5 + 0.5 * sin(u_Time * 4.0 + rnd * 40.0));
                v_Alpha = e * flicker;
            }
        """

        // Round soft points, faded where the depth texture shows real geometry in front.
        private const val FS = """
            precision mediump float;
            uniform float u_Opacity;
            varying vec3 v_Color;
            varying float v_Alpha;
        
            uniform sampler2D u_Depth;
            uniform mat3 u_DepthUv;
            uniform vec2 u_Viewport;
            uniform float u_Occlude;
            varying float v_Depth;
            float occlusionAlpha() {
                if (u_Occlude < 0.5) return 1.0;
                vec2 ndc = gl_FragCoord.xy / u_Viewport * 2.0 - 1.0;
                vec2 uv = (u_DepthUv * vec3(ndc, 1.0)).xy;
                if (uv.x < 0.0 || uv.x > 1.0 || uv.y < 0.0 || uv.y > 1.0) return 1.0;
                vec4 d = texture2D(u_Depth, uv);
                float real = d.r * 0.255 + d.a * 65.28;
                if (real < 0.05) return 1.0;
                float margin = 0.08 + 0.04 * v_Depth;
                return 1.0 - clamp((v_Depth - real - margin) / 0.12, 0.0, 1.0);
            }
        """ + """
            void main() {
                vec2 c = gl_PointCoord - vec2(0.5);
                float d = length(c);
                if (d > 0.5) discard;
                float a = smoothstep(0.5, 0.15, d) * v_Alpha * u_Opacity * occlusionAlpha();
                if (a < 0.01) discard;
                gl_FragColor = vec4(v_Color, a);
            }
        """
    }
}
