/*
 * Draws a round portal as a 48-segment disc. Each fragment rebuilds its world-space view ray and
 * shades it as a procedural sky and floor, or as the live camera image when the inside flag is
 * set. create compiles the shader pair and caches the attribute and uniform locations. draw only
 * draws after create; each frame it uploads the matrices, viewer position, floor height, time and
 * theme, binds the camera texture to unit 0 and draws the fan built once in init. The theme
 * reaches the shader as its ordinal, which picks one sky branch and one floor branch, and a
 * swirling rim glow is blended over every result.
 */
package ua.norsaro.arspace.ar.gl

import android.opengl.GLES11Ext
import android.opengl.GLES20
import java.nio.FloatBuffer
import kotlin.math.cos
import kotlin.math.sin

/**
 * Portal — a round opening drawn as a disc in world space.
 *
 * The fragment shader recovers a world-space view ray from the interpolated clip-space
 * position (u_InvVp), so the VR scene (sky and ground of the chosen theme) is seen
 * through the opening. When `inside` is set, the opening shows the live camera feed
 * instead.
 *
 * The disc carries an animated rim glow.
 */
class PortalRenderer {
    /**
     * Shader program handle; 0 means create has not run yet, and draw checks this value before
     * doing anything.
     */
    private var program = 0
    /**
     * Filled by create and read by draw through getValue, which would throw for a name that create
     * did not store.
     */
    private val uniformLocations = HashMap<String, Int>()
    /**
     * Location of a_Pos, the 2D unit-disc vertex position that the vertex shader lifts to z = 0
     * before applying u_Mvp.
     */
    private var aPos = 0
    /**
     * Built once in init and reused by every draw, so it holds exactly SEG + 2 vertices of two
     * floats each.
     */
    private val fan: FloatBuffer

    /**
     * Scale applied to the screen position before the camera-UV lookup.
     * Starts at 1:1.
     */
    var scrScaleX: Float = 1f
    /**
     * Goes to u_EyeScale, which multiplies the fragment's NDC position before u_CamUv turns it
     * into a texture coordinate; it only affects the inside (camera) case.
     */
    var scrScaleY: Float = 1f

    /**
     * The geometry depends only on SEG, so it needs no GL context and can be built before create.
     */
    init {
        // Unit-circle triangle fan: centre vertex followed by SEG + 1 rim vertices.
        val v = FloatArray((SEG + 2) * 2)
        // Vertex 0 is the centre at (0, 0), so v_Local has length 0 there, and the shimmer and
        // swirl measure r outward from it.
        v[0] = 0f; v[1] = 0f
        // The range 0..SEG is inclusive, giving SEG + 1 rim vertices. The last one, at angle 2π,
        // lands on the first, which closes the fan without an index buffer.
        for (i in 0..SEG) {
            // Angle step is 2π / 48, about 0.131 rad. Between two rim vertices the chord midpoint
            // lies at radius cos(π/48) ≈ 0.998, still above the 0.97 where the rim glow saturates,
            // so the polygon edge stays fully covered by glow.
            val a = i.toFloat() / SEG * 2f * Math.PI.toFloat()
            // Offset 2 skips the centre vertex, so rim vertex i occupies floats 2 + 2i (x) and 3 +
            // 2i (y); with SEG = 48 the last write is at index 99 of the 100-float array.
            v[2 + i * 2] = cos(a)
            v[2 + i * 2 + 1] = sin(a)
        }
        // The array is wrapped once here; draw rewinds the buffer rather than rebuilding it.
        fan = GlUtil.floatBuffer(v)
    }

    /**
     * Needs a current GL context, as every GLES20 call here does; draw relies on the program and
     * locations set up here.
     */
    fun create() {
        program = GlUtil.program(VS, FS)
        // The vertex shader reads this attribute, so draw passes the location straight to
        // glVertexAttribPointer.
        aPos = GLES20.glGetAttribLocation(program, "a_Pos")
        // Cleared so that calling create again replaces every location from an earlier program
        // instead of mixing old and new entries.
        uniformLocations.clear()
        // Every name draw asks for is stored here. A uniform the GLSL compiler drops gets location
        // -1, and GL ignores uniform uploads to -1, so such a uniform makes no difference instead
        // of failing.
        for (u in listOf(
            "u_Mvp", "u_InvVp", "u_Cam", "u_Floor", "u_Time", "u_Theme",
            "u_Inside", "u_Camera", "u_CamUv", "u_EyeScale",
        )) uniformLocations[u] = GLES20.glGetUniformLocation(program, u)
    }

    /**
     * @param mvp   proj·view·model for the disc
     * @param invVp inverse(proj·view)
     * @param cx,cy,cz  user world position
     * @param floorY    world Y of the floor
     * @param time      animation time
     * @param theme     VR scene theme
     * @param inside    when true, the opening shows the live camera feed instead of the VR scene
     * @param cameraTex OES texture of the live feed
     * @param camUv     transform from screen position to camera texture UV
     */
    fun draw(
        mvp: FloatArray,
        invVp: FloatArray,
        cx: Float,
        cy: Float,
        cz: Float,
        floorY: Float,
        time: Float,
        theme: VrTheme,
        inside: Boolean,
        cameraTex: Int,
        camUv: FloatArray,
    ) {
        // Before create has stored a nonzero program, nothing is drawn and no GL state is touched.
        if (program == 0) return
        GLES20.glUseProgram(program)
        // transpose is false, so mvp and invVp must be column-major 16-float arrays, the layout
        // GLSL mat4 expects.
        GLES20.glUniformMatrix4fv(uniformLocations.getValue("u_Mvp"), 1, false, mvp, 0)
        GLES20.glUniformMatrix4fv(uniformLocations.getValue("u_InvVp"), 1, false, invVp, 0)
        // The shader starts the floor ray from u_Cam, so this must be the same eye position that
        // invVp was built from.
        GLES20.glUniform3f(uniformLocations.getValue("u_Cam"), cx, cy, cz)
        // Floor height at or above the eye makes the ray distance t zero or negative in the
        // shader's ground branch.
        GLES20.glUniform1f(uniformLocations.getValue("u_Floor"), floorY)
        // Wraps time into [0, 1000) for non-negative input, e.g. 1234.5 becomes 234.5, which keeps
        // the sin arguments in the shader small enough for mediump floats. Every animation jumps
        // once at each wrap.
        GLES20.glUniform1f(uniformLocations.getValue("u_Time"), time % 1000f)
        // The shader compares against 0.5, 1.5 … 6.5, so ordinal 3 fails < 2.5 and passes < 3.5,
        // choosing the fourth sky and floor. Any ordinal of 7 or more falls through to the last
        // (winter) branch.
        GLES20.glUniform1f(uniformLocations.getValue("u_Theme"), theme.ordinal.toFloat())
        // Sent as 1 or 0 and tested in the shader with > 0.5, so the value never depends on exact
        // float equality.
        GLES20.glUniform1f(uniformLocations.getValue("u_Inside"), if (inside) 1f else 0f)
        // Column-major mat3 applied to (x, y, 1) as a 2D affine map. For example, columns (0.5, 0,
        // 0), (0, 0.5, 0) and (0.5, 0.5, 1) send NDC (1, -1) to UV (1, 0) and the centre to (0.5,
        // 0.5).
        GLES20.glUniformMatrix3fv(uniformLocations.getValue("u_CamUv"), 1, false, camUv, 0)
        // With the default 1:1 scales, the raw NDC position goes straight into u_CamUv.
        GLES20.glUniform2f(uniformLocations.getValue("u_EyeScale"), scrScaleX, scrScaleY)

        // Unit 0 must match the sampler index set for u_Camera below; the OES target is needed for
        // samplerExternalOES.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTex)
        // This binding is done even when the view is not inside the portal, so the sampler always
        // points at a valid unit.
        GLES20.glUniform1i(uniformLocations.getValue("u_Camera"), 0)

        // Culling stays off after this call returns, so later draws that rely on culling must
        // enable it again themselves.
        GLES20.glDisable(GLES20.GL_CULL_FACE) // visible from both sides
        // glVertexAttribPointer reads from the buffer's current position, so the buffer is rewound
        // each draw to start at the centre vertex.
        fan.position(0)
        // Two floats per vertex with stride 0 (tightly packed), matching the x, y pairs written in
        // init.
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, fan)
        GLES20.glEnableVertexAttribArray(aPos)
        // Triangle fan: centre + ring.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, SEG + 2)
        // Disabled afterwards so a later draw by another program using the same attribute index
        // does not read this client-side buffer.
        GLES20.glDisableVertexAttribArray(aPos)
    }

    /**
     * Geometry size and shader sources shared by every instance.
     */
    companion object {
        /**
         * Rim segment count; the vertex array and the draw count both derive from it as SEG + 2.
         */
        private const val SEG = 48

        /**
         * Passes the clip position unchanged as v_Clip, so the fragment shader can divide by w
         * itself and get each fragment's exact NDC. v_Local keeps the unit-disc coordinate, so rim
         * and swirl are measured in disc units whatever size the model matrix gives the disc.
         */
        private const val VS = """
            attribute vec2 a_Pos;
            uniform mat4 u_Mvp;
            varying vec2 v_Local;
            varying vec4 v_Clip;
            void main() {
                gl_Position = u_Mvp * vec4(a_Pos, 0.0, 1.0);
                v_Clip = gl_Position;
                v_Local = a_Pos;
            }
        """

        /**
         * Fragment stage. main turns NDC into a ray by unprojecting the near (z = -1) and far (z =
         * 1) points through u_InvVp and normalising their difference. Rays that point downward hit
         * the floor plane at t = (camY - floor) / -d.y; e.g. camY 1.5, floor 0 and d.y -0.5 give t
         * = 3. The floor colour is mixed toward the near-horizon sky by 1 - exp(-0.03t), about
         * 0.086 at t = 3. sst is used wherever a fade runs downward. ringPlanet uses 5e4 to mark a
         * miss, and draws the ring only where the ring plane lies in front and closer than the
         * planet, between 1.25 and 2.3 planet radii. The #extension line stays first because GLSL
         * requires it before other tokens.
         */
        private const val FS = """
            #extension GL_OES_EGL_image_external : require
            #ifdef GL_FRAGMENT_PRECISION_HIGH
            precision highp float;
            #else
            precision mediump float;
            #endif
            varying vec2 v_Local;
            varying vec4 v_Clip;
            uniform mat4 u_InvVp;
            uniform vec3 u_Cam;
            uniform float u_Floor;
            uniform float u_Inside;
            uniform samplerExternalOES u_Camera;
            uniform mat3 u_CamUv;
            uniform vec2 u_EyeScale;
        """ + """
            uniform float u_Time;
            uniform float u_Theme;
            float hash(vec2 p) { return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453); }
            // smoothstep that is also defined for edge0 > edge1 (the GLSL one is undefined there on some GPUs)
            float sst(float e0, float e1, float x) {
                float t = clamp((x - e0) / (e1 - e0), 0.0, 1.0);
                return t * t * (3.0 - 2.0 * t);
            }
            float noise(vec2 p) {
                vec2 i = floor(p); vec2 f = fract(p);
                f = f * f * (3.0 - 2.0 * f);
                return mix(mix(hash(i), hash(i + vec2(1.0, 0.0)), f.x),
                           mix(hash(i + vec2(0.0, 1.0)), hash(i + vec2(1.0, 1.0)), f.x), f.y);
            }

            // giant planet with rings far away in direction pd (angular radius ar)
            vec3 ringPlanet(vec3 d, vec3 pd, float ar, vec3 base, vec3 sunD, vec3 bg) {
                vec3 rn = normalize(vec3(0.25, 1.0, 0.35));
                float cosA = dot(d, pd);
                float sinR = sin(ar);
                // ray from origin to sphere at distance 1 with radius sinR
                float b = cosA;
                float disc = b * b - (1.0 - sinR * sinR);
                float tP = 5e4;
                if (disc > 0.0 && b > 0.0) tP = b - sqrt(disc);
                float tR = dot(pd, rn) / dot(d, rn);
                vec3 col = bg;
                if (tP < 4e4) {
                    vec3 n = normalize(d * tP - pd);
                    float lat = dot(n, rn);
                    float bands = 0.75 + 0.25 * sin(lat * 26.0 + noise(vec2(lat * 9.0, 0.0)) * 3.0);
                    float lit = clamp(dot(n, sunD) * 0.9 + 0.12, 0.03, 1.0);
                    col = base * bands * lit;
                    col += vec3(0.4, 0.6, 1.0) * pow(1.0 - max(dot(n, -d), 0.0), 3.0) * 0.35 * lit;
                }
                if (tR > 0.0 && tR < tP) {
                    float rr = length(d * tR - pd) / sinR;
                    if (rr > 1.25 && rr < 2.3) {
                        float rg = 0.55 + 0.45 * sin(rr * 40.0) * sin(rr * 13.0);
                        float a = sst(1.25, 1.35, rr) * sst(2.3, 2.1, rr) * rg * 0.85;
                        col = mix(col, vec3(0.9, 0.82, 0.68), a);
                    }
                }
                return col;
            }

            vec3 sky(vec3 d) {
                float h = d.y;
                vec3 sunDir = normalize(vec3(0.5, 0.25, -0.8));
                float sun = max(dot(d, sunDir), 0.0);
                if (u_Theme < 0.5) {
                    vec3 c = mix(vec3(0.75, 0.87, 0.98), vec3(0.22, 0.48, 0.90), clamp(h * 1.5, 0.0, 1.0));
                    c += vec3(1.0, 0.95, 0.8) * pow(sun, 300.0) * 2.0 + vec3(1.0, 0.9, 0.6) * pow(sun, 8.0) * 0.25;
                    vec2 cp = d.xz / max(h, 0.05) * 1.5 + vec2(u_Time * 0.02, 0.0);
                    float cl = sst(0.55, 0.85, noise(cp) * 0.6 + noise(cp * 2.3) * 0.4);
                    return mix(c, vec3(1.0), cl * clamp(h * 4.0, 0.0, 1.0) * 0.8);
                } else if (u_Theme < 1.5) {
                    vec3 c = mix(vec3(0.05, 0.02, 0.12), vec3(0.0, 0.0, 0.03), clamp(h + 0.3, 0.0, 1.0));
                    vec2 sp = vec2(atan(d.z, d.x) * 160.0, asin(clamp(d.y, -1.0, 1.0)) * 160.0);
                    float s = hash(floor(sp));
                    float tw = 0.6 + 0.4 * sin(u_Time * 3.0 + s * 50.0);
                    c += vec3(step(0.985, s) * tw);
                    float neb = noise(d.xy * 3.0 + d.z) * noise(d.zy * 2.0);
                    c += vec3(0.35, 0.1, 0.5) * neb * 0.6;
                    float planet = sst(0.996, 0.997, dot(d, normalize(vec3(-0.6, 0.35, -0.7))));
                    return mix(c, vec3(0.9, 0.55, 0.3) * (0.6 + 0.4 * d.y), planet);
                } else if (u_Theme < 2.5) {
                    vec3 c = mix(vec3(1.0, 0.55, 0.25), vec3(0.25, 0.15, 0.45), clamp(h * 1.6, 0.0, 1.0));
                    vec3 sd = normalize(vec3(0.0, 0.05, -1.0));
                    float s2 = max(dot(d, sd), 0.0);
                    c += vec3(1.0, 0.7, 0.3) * (pow(s2, 400.0) * 3.0 + pow(s2, 12.0) * 0.4);
                    return c;
                } else if (u_Theme < 3.5) {
                    vec3 c = vec3(0.004, 0.006, 0.02);
                    vec2 sp = vec2(atan(d.z, d.x) * 220.0, asin(clamp(d.y, -1.0, 1.0)) * 220.0);
                    float s = hash(floor(sp));
                    c += vec3(0.8, 0.9, 1.0) * step(0.988, s) * (0.5 + 0.5 * sin(u_Time * 2.0 + s * 80.0));
                    float band = exp(-abs(dot(d, normalize(vec3(0.3, 1.0, 0.2)))) * 6.0);
                    c += vec3(0.25, 0.3, 0.55) * band * (0.4 + 0.6 * noise(d.xz * 9.0 + d.y * 4.0));
                    c += vec3(0.1, 0.35, 0.5) * pow(noise(d.xy * 2.5 + d.z * 1.5), 3.0) * 0.8;
                    vec3 sunD = normalize(vec3(0.7, 0.3, 0.6));
                    float sn = max(dot(d, sunD), 0.0);
                    c += vec3(1.0, 0.95, 0.85) * (pow(sn, 2000.0) * 6.0 + pow(sn, 60.0) * 0.35);
                    return ringPlanet(d, normalize(vec3(-0.5, 0.28, -0.82)), 0.16, vec3(0.85, 0.62, 0.42), sunD, c);
                } else if (u_Theme < 4.5) {
                    vec3 c = mix(vec3(0.95, 0.55, 0.45), vec3(0.18, 0.1, 0.32), clamp(h * 1.3 + 0.1, 0.0, 1.0));
                    vec3 s1 = normalize(vec3(-0.4, 0.18, -0.9));
                    vec3 s2 = normalize(vec3(0.6, 0.35, -0.7));
                    c += vec3(1.0, 0.85, 0.6) * (pow(max(dot(d, s1), 0.0), 900.0) * 4.0 + pow(max(dot(d, s1), 0.0), 10.0) * 0.3);
                    c += vec3(0.6, 0.8, 1.0) * (pow(max(dot(d, s2), 0.0), 1500.0) * 3.0 + pow(max(dot(d, s2), 0.0), 20.0) * 0.2);
                    vec2 sp = vec2(atan(d.z, d.x) * 140.0, asin(clamp(d.y, -1.0, 1.0)) * 140.0);
                    c += vec3(step(0.993, hash(floor(sp)))) * clamp(h * 2.0, 0.0, 1.0) * 0.6;
                    return ringPlanet(d, normalize(vec3(0.15, 0.75, 0.65)), 0.3, vec3(0.45, 0.75, 0.8), s1, c);
                } else if (u_Theme < 5.5) {
                    // underwater: bright surface above, god rays, deep blue below
                    vec3 c = mix(vec3(0.0, 0.08, 0.18), vec3(0.1, 0.55, 0.7), clamp(h * 0.8 + 0.4, 0.0, 1.0));
                    vec2 sp = d.xz / max(h, 0.08);
                    float waves = noise(sp * 2.0 + u_Time * 0.3) * noise(sp * 3.7 - u_Time * 0.2);
                    c += vec3(0.6, 0.9, 1.0) * waves * sst(0.3, 0.9, h) * 0.8;
                    float rays = pow(max(0.0, sin(atan(d.z, d.x) * 14.0 + u_Time * 0.2) * sin(atan(d.z, d.x) * 5.0 - u_Time * 0.1)), 4.0);
                    c += vec3(0.4, 0.8, 0.9) * rays * clamp(h + 0.2, 0.0, 1.0) * 0.25;
                    return c;
                } else if (u_Theme < 6.5) {
                    // synthwave: purple gradient, striped sun, faint stars
                    vec3 c = mix(vec3(0.9, 0.2, 0.55), vec3(0.06, 0.0, 0.15), clamp(h * 2.2, 0.0, 1.0));
                    vec2 sp = vec2(atan(d.z, d.x) * 150.0, asin(clamp(d.y, -1.0, 1.0)) * 150.0);
                    c += vec3(step(0.992, hash(floor(sp)))) * clamp(h * 3.0, 0.0, 1.0);
                    vec3 sd = normalize(vec3(0.0, 0.12, -1.0));
                    float sr = acos(clamp(dot(d, sd), -1.0, 1.0));
                    if (sr < 0.28) {
                        float yy = d.y - sd.y;
                        float stripe = step(0.0, sin(yy * 140.0 + u_Time * 1.5)) + step(0.0, yy);
                        c = mix(c, mix(vec3(1.0, 0.25, 0.5), vec3(1.0, 0.9, 0.2), clamp(yy * 5.0 + 0.6, 0.0, 1.0)), clamp(stripe, 0.0, 1.0));
                    }
                    c += vec3(1.0, 0.3, 0.6) * exp(-sr * 4.0) * 0.3;
                    return c;
                } else {
                    // winter night: stars, moon, mountain ridges with snow
                    vec3 c = mix(vec3(0.25, 0.35, 0.55), vec3(0.02, 0.04, 0.12), clamp(h * 1.8, 0.0, 1.0));
                    vec2 sp = vec2(atan(d.z, d.x) * 180.0, asin(clamp(d.y, -1.0, 1.0)) * 180.0);
                    c += vec3(step(0.99, hash(floor(sp)))) * clamp(h * 4.0, 0.0, 1.0) * (0.6 + 0.4 * sin(u_Time * 2.0 + hash(floor(sp)) * 40.0));
                    vec3 md = normalize(vec3(-0.5, 0.4, -0.75));
                    float m = dot(d, md);
                    c = mix(c, vec3(0.95, 0.95, 0.85), sst(0.9993, 0.9996, m));
                    c += vec3(0.4, 0.5, 0.7) * pow(max(m, 0.0), 40.0) * 0.3;
                    float az = atan(d.z, d.x);
                    float ridge = 0.06 + 0.1 * noise(vec2(az * 3.0, 1.0)) + 0.05 * noise(vec2(az * 11.0, 2.0));
                    if (h < ridge) {
                        float snow = sst(ridge - 0.04, ridge - 0.01, h);
                        c = mix(vec3(0.08, 0.1, 0.16), vec3(0.75, 0.8, 0.9), snow * 0.8);
                    }
                    return c;
                }
            }

            vec3 ground(vec2 p, float dist) {
                vec3 c;
                if (u_Theme < 0.5) {
                    float n = noise(p * 2.0) * 0.5 + noise(p * 9.0) * 0.3 + noise(p * 30.0) * 0.2;
                    c = mix(vec3(0.20, 0.45, 0.12), vec3(0.42, 0.65, 0.20), n);
                    float fl = step(0.97, hash(floor(p * 6.0)));
                    c = mix(c, vec3(1.0, 0.85, 0.2), fl * 0.8);
                } else if (u_Theme < 1.5) {
                    vec2 g = abs(fract(p) - 0.5);
                    float line = sst(0.47, 0.5, max(g.x, g.y));
                    c = vec3(0.02, 0.01, 0.06) + vec3(0.1, 0.8, 1.0) * line * (0.6 + 0.4 * sin(u_Time * 2.0 - length(p) * 0.5));
                } else if (u_Theme < 2.5) {
                    vec2 q = p * 3.0;
                    q.x += step(1.0, mod(floor(q.y), 2.0)) * 0.5;
                    vec2 f = fract(q);
                    float edge = sst(0.0, 0.08, min(min(f.x, 1.0 - f.x), min(f.y, 1.0 - f.y)));
                    c = mix(vec3(0.25, 0.18, 0.15), vec3(0.62, 0.48, 0.38) * (0.8 + 0.3 * hash(floor(q))), edge);
                } else if (u_Theme < 3.5) {
                    // metal deck of a space platform: panels, rivets, running lights
                    vec2 q = p * 1.25;
                    vec2 f = fract(q);
                    float seam = sst(0.0, 0.03, min(min(f.x, 1.0 - f.x), min(f.y, 1.0 - f.y)));
                    float tone = 0.8 + 0.25 * hash(floor(q));
                    c = vec3(0.16, 0.18, 0.22) * tone * (0.75 + 0.25 * noise(p * 12.0));
                    c *= 0.55 + 0.45 * seam;
                    float r = length(p);
                    float lane = sst(0.06, 0.0, abs(fract(r * 0.5) - 0.5) - 0.44);
                    float pulse = 0.5 + 0.5 * sin(u_Time * 3.0 - r * 1.5);
                    c += vec3(0.1, 0.7, 1.0) * lane * pulse * 0.6;
                } else if (u_Theme < 4.5) {
                    // alien sand: dunes, craters, glowing crystal shards
                    float n = noise(p * 0.7) * 0.6 + noise(p * 3.0) * 0.3 + noise(p * 14.0) * 0.1;
                    c = mix(vec3(0.55, 0.22, 0.14), vec3(0.85, 0.45, 0.25), n);
                    vec2 cell = floor(p * 0.35);
                    vec2 cc = (cell + vec2(hash(cell), hash(cell + 7.0))) / 0.35;
                    float cr = length(p - cc);
                    float crater = sst(1.4, 1.0, cr) * (1.0 - sst(0.6, 1.1, cr));
                    c *= 1.0 - crater * 0.35 * step(0.6, hash(cell + 3.0));
                    float sh = step(0.985, hash(floor(p * 4.0)));
                    c = mix(c, vec3(0.3, 1.0, 0.85) * (0.7 + 0.3 * sin(u_Time * 2.0 + p.x)), sh * 0.8);
                } else if (u_Theme < 5.5) {
                    // sea floor: sand ripples with moving caustics
                    float n = noise(p * 1.5) * 0.5 + noise(p * 6.0) * 0.3;
                    c = mix(vec3(0.55, 0.5, 0.35), vec3(0.75, 0.7, 0.5), n);
                    vec2 q = p * 1.7;
                    float ca = abs(sin(q.x + noise(q + u_Time * 0.5) * 3.0) * sin(q.y + noise(q * 1.3 - u_Time * 0.4) * 3.0));
                    c += vec3(0.5, 0.9, 1.0) * pow(1.0 - ca, 8.0) * 0.6;
                    c *= vec3(0.55, 0.85, 1.0);
                } else if (u_Theme < 6.5) {
                    // neon grid floor, scrolling toward the sun
                    vec2 q = p + vec2(0.0, u_Time * 1.5);
                    vec2 g = abs(fract(q * 0.5) - 0.5);
                    float line = sst(0.46, 0.5, max(g.x, g.y));
                    c = vec3(0.04, 0.0, 0.08) + mix(vec3(1.0, 0.2, 0.8), vec3(0.2, 0.9, 1.0), 0.5 + 0.5 * sin(p.x * 0.1)) * line;
                } else {
                    // snow with sparkles and ski tracks
                    float n = noise(p * 0.8) * 0.6 + noise(p * 5.0) * 0.4;
                    c = mix(vec3(0.75, 0.8, 0.92), vec3(0.95, 0.97, 1.0), n);
                    float sp = step(0.995, hash(floor(p * 40.0)));
                    c += vec3(0.8, 0.9, 1.0) * sp * (0.5 + 0.5 * sin(u_Time * 5.0 + p.x * 30.0));
                    c *= 0.75;
                }
                return c;
            }

        """ + """
            void main() {
                float r = length(v_Local);
                vec2 ndc = v_Clip.xy / v_Clip.w;
                vec4 a = u_InvVp * vec4(ndc, -1.0, 1.0);
                vec4 b = u_InvVp * vec4(ndc, 1.0, 1.0);
                vec3 d = normalize(b.xyz / b.w - a.xyz / a.w);
                vec3 col;
                if (u_Inside > 0.5) {
                    col = texture2D(u_Camera, (u_CamUv * vec3(ndc * u_EyeScale, 1.0)).xy).rgb;
                } else {
                    col = sky(d);
                    if (d.y < 0.0) {
                        float t = (u_Cam.y - u_Floor) / -d.y;
                        vec2 p = u_Cam.xz + d.xz * t;
                        col = mix(ground(p, t), sky(vec3(d.x, 0.02, d.z)), clamp(1.0 - exp(-t * 0.03), 0.0, 1.0));
                    }
                }
                float ang = atan(v_Local.y, v_Local.x);
                float swirl = 0.5 + 0.5 * sin(ang * 6.0 - u_Time * 3.0 + r * 12.0);
                float rim = smoothstep(0.82, 0.97, r);
                vec3 glow = mix(vec3(0.2, 0.6, 1.0), vec3(0.9, 0.5, 1.0), swirl);
                col = mix(col, glow * (0.8 + 0.6 * swirl), rim);
                // soft shimmer over the opening, so it reads as a doorway, not a hole
                col += glow * 0.08 * (1.0 - rim) * (0.5 + 0.5 * sin(u_Time * 2.0 + r * 8.0));
                gl_FragColor = vec4(col, 1.0);
            }
        """
    }
}
