package ua.norsaro.arspace.ar.gl

import android.opengl.GLES20
import java.nio.FloatBuffer
import kotlin.math.sqrt

/**
 * Draws a guide avatar in the scene as a procedural, holographic figure
 * (head, torso, legs, arms and a glowing floor ring, with a softly bobbing body).
 * No external 3D model assets are required.
 */
class AvatarRenderer {

    private var aPos = 0
    private var program = 0
    private val uniformLocations = HashMap<String, Int>()
    private val quad: FloatBuffer = GlUtil.floatBuffer(
        floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    )

    fun create() {
        program = GlUtil.program(VS, FS)
        aPos = GLES20.glGetAttribLocation(program, "a_Pos")
        // A repeated create() then holds only locations from the new program.
        uniformLocations.clear()
        for (name in listOf(
            "u_Vp", "u_Base", "u_Right", "u_Color", "u_Time", "u_Wave", "u_Alpha"
        )) {
            uniformLocations[name] = GLES20.glGetUniformLocation(program, name)
        }
    }

    /**
     * Draws the whole avatar (head/body/arms/base) as a single vertical billboard.
     * The quad stands upright at the figure's base and is rotated around Y to face the
     * camera; the fragment shader builds the silhouette and glow from a 2D distance field.
     */
    fun draw(
        vp: FloatArray,
        x: Float, y: Float, z: Float,   // figure base (world)
        cx: Float, cz: Float,           // camera, to face the figure
        r: Float, g: Float, b: Float,
        time: Float,
        wave: Boolean,                  // true: hand waves
        alpha: Float                    // intensity multiplier
    ) {
        // Skips drawing before create(), which also keeps getValue from throwing on an empty
        // location map.
        if (program == 0) return
        var dx = cx - x
        var dz = cz - z
        val len = sqrt((dx * dx + dz * dz).toDouble()).toFloat()
        // u_Right is (-dz, 0, dx), so the fallback faces along +X
        if (len < 0.0001f) { dx = 0f; dz = -1f } else { dx /= len; dz /= len }

        GLES20.glUseProgram(program)
        GLES20.glUniformMatrix4fv(uniformLocations.getValue("u_Vp"), 1, false, vp, 0)
        GLES20.glUniform3f(uniformLocations.getValue("u_Base"), x, y, z)
        // Horizontal unit vector perpendicular to the camera direction, so the panel turns only
        // around Y and stays upright.
        GLES20.glUniform3f(uniformLocations.getValue("u_Right"), -dz, 0f, dx)
        GLES20.glUniform3f(uniformLocations.getValue("u_Color"), r, g, b)
        // Wrapped so mediump sin(u_Time * 7.0) keeps its precision; the bob and wave phase
        // restarts every 1000 time units.
        GLES20.glUniform1f(uniformLocations.getValue("u_Time"), time % 1000f)
        GLES20.glUniform1f(uniformLocations.getValue("u_Wave"), if (wave) 1f else 0f)
        // With additive blending, u_Alpha scales the light added; the shader clamps its alpha to 1
        // before this multiplier.
        GLES20.glUniform1f(uniformLocations.getValue("u_Alpha"), alpha)

        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE) // additive glow
        // The translucent panel writes no depth, so its transparent corners cannot hide later
        // geometry; depth testing itself is left unchanged.
        GLES20.glDepthMask(false)
        // glVertexAttribPointer reads from the buffer's current position.
        quad.position(0)
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, quad)
        GLES20.glEnableVertexAttribArray(aPos)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(aPos)
        // Restores depth writes and standard alpha blending; GL_BLEND stays enabled.
        GLES20.glDepthMask(true)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
    }

    companion object {
        /**
         * Maps the unit quad to a 1 × 1.9 upright panel: corner (-1,-1) becomes p = (-0.5, 0) at
         * the base and (1,1) becomes (0.5, 1.9), which clears the head top at 1.70 plus the 0.012
         * bob.
         */
        private const val VS = """
            attribute vec2 a_Pos;
            uniform mat4 u_Vp;
            uniform vec3 u_Base;
            uniform vec3 u_Right;
            varying vec2 v_P;
            void main() {
                vec2 p = vec2(a_Pos.x * 0.5, (a_Pos.y + 1.0) * 0.95);
                v_P = p;
                vec3 w = u_Base + u_Right * p.x + vec3(0.0, p.y, 0.0);
                gl_Position = u_Vp * vec4(w, 1.0);
            }
        """

        // One figure SDF in upright 2D space (x = horizontal, y = up):
        // head, torso, legs, arms and a ring on the floor.
        private const val FS = """
            precision mediump float;
            varying vec2 v_P;
            uniform vec3 u_Color;
            uniform float u_Time;
            uniform float u_Wave;
            uniform float u_Alpha;
            float capsule(vec2 p, vec2 a, vec2 b, float r) {
                vec2 pa = p - a; vec2 ba = b - a;
                float h = clamp(dot(pa, ba) / dot(ba, ba), 0.0, 1.0);
                return length(pa - ba * h) - r;
            }
            void main() {
                vec2 p = v_P;
                float bob = sin(u_Time * 1.6) * 0.012;
                p.y -= bob;
                float d = length(p - vec2(0.0, 1.58)) - 0.12;
                d = min(d, capsule(p, vec2(0.0, 0.98), vec2(0.0, 1.33), 0.17));
                d = min(d, capsule(p, vec2(-0.08, 0.06), vec2(-0.07, 0.92), 0.065));
                d = min(d, capsule(p, vec2(0.08, 0.06), vec2(0.07, 0.92), 0.065));
                d = min(d, capsule(p, vec2(-0.2, 1.32), vec2(-0.27, 0.9), 0.05));
                // right arm: hangs down, or waves above the head
                float wa = sin(u_Time * 7.0) * 0.35;
                vec2 hand = mix(vec2(0.27, 0.9), vec2(0.2, 1.32) + vec2(sin(0.5 + wa), cos(0.5 + wa)) * 0.4, u_Wave);
                d = min(d, capsule(p, vec2(0.2, 1.32), hand, 0.05));
                // feet ring on the floor
                float ring = abs(length(vec2(p.x, (p.y - 0.02) * 4.0)) - 0.42) - 0.02;
                float body = 1.0 - smoothstep(0.0, 0.012, d);
                float edge = 1.0 - smoothstep(0.0, 0.05, abs(d));
                float glow = exp(-max(d, 0.0) * 18.0) * 0.35;
                float scan = 0.75 + 0.25 * sin(p.y * 90.0 - u_Time * 6.0);
                float a = body * 0.45 * scan + edge * 0.6 + glow;
                a += (1.0 - smoothstep(0.0, 0.015, ring)) * (0.6 + 0.4 * sin(u_Time * 3.0));
                if (a < 0.01) discard;
                vec3 c = mix(u_Color, vec3(1.0), edge * 0.35);
                gl_FragColor = vec4(c, clamp(a, 0.0, 1.0) * u_Alpha);
            }
        """
    }
}
