/*
 * Draws weather and sky effects over the camera image as a single fullscreen quad. create compiles
 * the shader pair through GlUtil and caches the attribute and uniform locations. It has to succeed
 * before draw does anything, since draw returns early while the program handle is 0. Each draw
 * call sets its own depth and blend state, uploads the inverse view-projection matrix, camera
 * position, wrapped time and FxKind ordinal, draws four vertices, then resets the state for later
 * drawing. The ordinal picks one branch of the fragment shader, which either paints a sky effect
 * or accumulates drifting particle layers.
 */
package ua.norsaro.arspace.ar.gl

import android.opengl.GLES20
import java.nio.FloatBuffer

/**
 * Environmental effects drawn over the AR camera feed as a fullscreen pass. For each pixel
 * the view ray is rebuilt from the inverse view-projection matrix (u_InvVp) and the camera
 * position (u_Cam), and procedural particle layers are sampled at fixed distances along it.
 */
class EffectsRenderer {

    /**
     * Program handle; 0 means no usable program, which both ready and draw check.
     */
    private var program = 0
    private var aPos = 0
    /**
     * Filled by create for all five uniform names; draw reads them with getValue, which would
     * throw for a name not put here.
     */
    private val uniformLocations = HashMap<String, Int>()
    /**
     * Four NDC corners in triangle-strip order, so the two triangles cover the whole screen; the
     * vertex shader copies them unchanged into v_Ndc.
     */
    private val quad: FloatBuffer = GlUtil.floatBuffer(
        floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    )

    val ready get() = program != 0

    /** Horizontal screen scale, passed to the shader as u_ScrScale */
    var scrScaleX = 1f

    fun create() {
        // stays 0 (not ready) if compiling or linking fails
        program = 0
        program = GlUtil.program(VS, FS)
        aPos = GLES20.glGetAttribLocation(program, "a_Position")
        // create may run more than once; clearing drops locations that belonged to an earlier
        // program.
        uniformLocations.clear()
        for (n in listOf("u_InvVp", "u_Cam", "u_Time", "u_Kind", "u_ScrScale")) {
            uniformLocations[n] = GLES20.glGetUniformLocation(program, n)
        }
    }

    fun draw(
        invVp: FloatArray,
        cx: Float,
        cy: Float,
        cz: Float,
        time: Float,
        kind: FxKind
    ) {
        // Nothing was created, or creation threw: nothing is drawn and GL state is left untouched.
        if (program == 0) return
        // The overlay ignores scene depth and writes none, so geometry never hides it and it does
        // not hide anything drawn after it.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glDepthMask(false)
        GLES20.glEnable(GLES20.GL_BLEND)
        // the shader returns PREMULTIPLIED color: GL_ONE, GL_ONE_MINUS_SRC_ALPHA
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        GLES20.glUseProgram(program)
        GLES20.glUniformMatrix4fv(uniformLocations.getValue("u_InvVp"), 1, false, invVp, 0)
        GLES20.glUniform3f(uniformLocations.getValue("u_Cam"), cx, cy, cz)
        // Wraps time into the range below 1000 for non-negative input, which keeps the shader's
        // float values small; 1234.5 becomes 234.5, so motion jumps once every 1000 time units.
        GLES20.glUniform1f(uniformLocations.getValue("u_Time"), time % 1000f)
        // The shader matches kinds with a tolerance of 0.5: HEARTS has ordinal 9 and hits the
        // branches tested with 9.0. Reordering FxKind changes which effect each entry shows.
        GLES20.glUniform1f(uniformLocations.getValue("u_Kind"), kind.ordinal.toFloat())
        GLES20.glUniform2f(uniformLocations.getValue("u_ScrScale"), scrScaleX, 1f)

        // The attribute pointer reads from the buffer's current position, so the buffer is rewound
        // before each use.
        quad.position(0)
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, quad)
        GLES20.glEnableVertexAttribArray(aPos)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(aPos)

        // Restores standard alpha blending, with blending still enabled and depth test and depth
        // writes on. Drawing after this relies on these values, not on whatever was set before
        // draw.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glDepthMask(true)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
    }

    companion object {
        /**
         * Passes the clip-space corners through and hands the same xy to the fragment shader as
         * NDC.
         */
        private const val VS = """
            attribute vec4 a_Position;
            varying vec2 v_Ndc;
            void main() {
                gl_Position = a_Position;
                v_Ndc = a_Position.xy;
            }
        """

        /**
         * Kinds 6 and 7 draw only where the view direction points above the horizon (d.y above
         * 0.02 or 0.05). Every other kind samples four particle layers at distances 0.9, 2.8, 6.9
         * and 13.2 from the camera (0.9 + i²·1.1 + i·0.8), with cell size growing by 35% and
         * particle size by 50% per layer. Layers are combined front to back: each adds its
         * premultiplied color scaled by (1 − 0.15·i) and by the alpha still uncovered. Within a
         * layer, particles nearer than 0.35 along the ray are dropped.
         */
        private const val FS = """
            #ifdef GL_FRAGMENT_PRECISION_HIGH
            precision highp float;
            #else
            precision mediump float;
            #endif
            varying vec2 v_Ndc;
            uniform mat4 u_InvVp;
            uniform vec3 u_Cam;
            uniform float u_Time;
            uniform float u_Kind;

            float sst(float e0, float e1, float x) {
                float t = clamp((x - e0) / (e1 - e0), 0.0, 1.0);
                return t * t * (3.0 - 2.0 * t);
            }
            // hash without sin (cheaper and stable on mobile GPUs)
            vec3 h3(vec3 p) {
                p = fract(p * vec3(0.1031, 0.1030, 0.0973));
                p += dot(p, p.yxz + 33.33);
                return fract((p.xxy + p.yxx) * p.zyx);
            }
            vec3 hsv(float h) { return clamp(abs(fract(h + vec3(0.0, 0.666, 0.333)) * 6.0 - 3.0) - 1.0, 0.0, 1.0); }
            bool isK(float k) { return abs(u_Kind - k) < 0.5; }

            // particles of one layer: sample point p on the view ray rd, cell size cs, drift velocity vel
            vec4 layer(vec3 p, vec3 rd, float cs, vec3 vel, float size, float layerId) {
                vec3 q = p - vel * u_Time;
                vec3 cell = floor(q / cs);
                vec3 r = h3(cell + layerId * 17.0);
                if (r.x + r.y > 1.25) return vec4(0.0);
                vec3 c = (cell + 0.15 + 0.7 * r) * cs;
                float wob = u_Time * (0.6 + r.x) + r.y * 6.28;
                if (isK(0.0) || isK(3.0) || isK(5.0) || isK(9.0)) c.x += sin(wob) * cs * 0.12;
                if (isK(2.0)) c += vec3(sin(wob), sin(wob * 1.3), cos(wob * 0.7)) * cs * 0.15;
                // distance of the particle from the view ray (not from the sample point): a stable disc
                vec3 dv = q - c;
                // particle right at (or behind) the lens would cover the screen
                float along = dot(c - q, rd) + dot(p - u_Cam, rd);
                if (along < 0.35) return vec4(0.0);
                dv -= rd * dot(dv, rd);
                if (isK(1.0)) dv.y *= 0.08;
                float d = length(dv);
                float a = sst(size, size * 0.3, d);
                vec3 col = vec3(1.0);
                if (isK(1.0)) {
                    col = vec3(0.7, 0.8, 1.0);
                    a *= 0.45;
                } else if (isK(2.0)) {
                    float pulse = 0.5 + 0.5 * sin(u_Time * (2.0 + r.z * 3.0) + r.x * 30.0);
                    col = vec3(0.75, 1.0, 0.3) * 1.6;
                    a = (sst(size * 3.0, 0.0, d) * 0.5 + a) * pulse;
                } else if (isK(3.0)) {
                    col = mix(vec3(1.0, 0.7, 0.85), vec3(1.0, 0.9, 0.95), r.z);
                } else if (isK(4.0)) {
                    float ring = sst(size * 0.25, 0.0, abs(d - size * 0.75));
                    col = 0.6 + 0.4 * hsv(r.z + dv.y * 3.0);
                    a = ring * 0.8 + a * 0.08;
                } else if (isK(5.0)) {
                    col = hsv(r.z);
                } else if (isK(8.0)) {
                    col = mix(vec3(1.0, 0.45, 0.1), vec3(1.0, 0.85, 0.3), r.z) * 1.4;
                    a *= 0.6 + 0.4 * sin(u_Time * 9.0 + r.x * 20.0);
                } else if (isK(9.0)) {
                    col = vec3(1.0, 0.3, 0.5);
                }
                return vec4(col * a, a);
            }

            void main() {
                vec4 na = u_InvVp * vec4(v_Ndc, -1.0, 1.0);
                vec4 nb = u_InvVp * vec4(v_Ndc, 1.0, 1.0);
                vec3 d = normalize(nb.xyz / nb.w - na.xyz / na.w);
                vec4 acc = vec4(0.0);
                if (isK(6.0)) {
                    // aurora: curtains above the horizon
                    if (d.y > 0.02) {
                        vec2 sp = d.xz / (d.y + 0.15);
                        float w = sin(sp.x * 1.7 + u_Time * 0.25) * 0.6 + sin(sp.x * 4.1 - u_Time * 0.4) * 0.25;
                        float band = sst(0.55, 0.0, abs(sp.y * 0.5 - w - 0.6));
                        float rays = 0.6 + 0.4 * sin(sp.x * 40.0 + u_Time);
                        vec3 c = mix(vec3(0.1, 1.0, 0.5), vec3(0.6, 0.2, 1.0), clamp(d.y * 2.0, 0.0, 1.0));
                        float a = band * rays * sst(0.02, 0.2, d.y) * 0.6;
                        acc = vec4(c * a, a * 0.4);
                    }
                } else if (isK(7.0)) {
                    // starfall: streaks across the sky
                    if (d.y > 0.05) {
                        vec2 sp = vec2(atan(d.z, d.x), asin(d.y)) * 8.0;
                        for (int i = 0; i < 3; i++) {
                            float fi = float(i);
                            float slot = floor(u_Time * 0.5 + fi * 0.37);
                            vec3 r = h3(vec3(slot, fi, 7.0));
                            float t = fract(u_Time * 0.5 + fi * 0.37);
                            vec2 s0 = vec2(r.x * 50.0 - 25.0, 2.0 + r.y * 8.0);
                            vec2 dir = normalize(vec2(1.0, -0.45 - r.z * 0.4));
                            vec2 head = s0 + dir * t * 10.0;
                            vec2 rel = sp - head;
                            float along = dot(rel, -dir);
                            float across = abs(rel.x * dir.y - rel.y * dir.x);
                            float a = sst(0.05, 0.0, across) * step(0.0, along) * sst(2.5, 0.0, along) * (1.0 - t);
                            acc += vec4(vec3(0.9, 0.95, 1.0) * a, a);
                        }
                    }
                } else {
                    float cs = 0.55;
                    vec3 vel = vec3(0.15, -0.6, 0.05);
                    float size = 0.025;
                    if (isK(1.0)) { vel = vec3(0.3, -6.0, 0.0); size = 0.012; cs = 0.45; }
                    else if (isK(2.0)) { vel = vec3(0.0, 0.03, 0.0); size = 0.015; cs = 1.1; }
                    else if (isK(3.0)) { vel = vec3(0.35, -0.45, 0.1); size = 0.03; cs = 0.8; }
                    else if (isK(4.0)) { vel = vec3(0.1, 0.25, 0.0); size = 0.07; cs = 1.0; }
                    else if (isK(5.0)) { vel = vec3(0.0, -0.8, 0.0); size = 0.02; cs = 0.6; }
                    else if (isK(8.0)) { vel = vec3(0.05, 0.7, 0.0); size = 0.012; cs = 0.7; }
                    else if (isK(9.0)) { vel = vec3(0.0, 0.3, 0.0); size = 0.035; cs = 1.0; }
                    for (int i = 0; i < 4; i++) {
                        float fi = float(i);
                        float dist = 0.9 + fi * fi * 1.1 + fi * 0.8;
                        vec4 c = layer(u_Cam + d * dist, d, cs * (1.0 + fi * 0.35), vel, size * (1.0 + fi * 0.5), fi);
                        acc += c * (1.0 - fi * 0.15) * (1.0 - acc.a);
                    }
                }
                gl_FragColor = acc;
            }
        """
    }
}
