/*
 * Draws one full-screen quad whose fragment shader replaces each camera pixel with a themed scene
 * fitted to the room's measured depth. create compiles the program and caches the attribute and
 * uniform locations. It needs a current GL context and must succeed before draw does anything.
 * Each draw inverts the screen-to-depth-UV transform taken from Occlusion and uploads it with the
 * camera pose, the theme ordinal and the depth texel size. It binds the camera image to unit 0 and
 * the depth texture to unit 1, then paints every pixel without depth testing. scrScaleX is shared
 * state: the vertex shader stretches positions by it and the fragment shader divides it back out
 * when rebuilding rays.
 */
package ua.norsaro.arspace.ar.gl

import android.opengl.GLES11Ext
import android.opengl.GLES20
import java.nio.FloatBuffer
import kotlin.math.abs

/**
 * Repaints the real room from the camera image and the depth map.
 *
 * Each pixel's world point is rebuilt from its view ray and depth. Floors get the theme's ground,
 * walls its wall texture, ceilings its sky, and pixels without usable depth show the sky above the
 * horizon and a blend of camera and sky below it. A little of the camera color is kept on every
 * painted surface.
 */
class Repaint {
    /**
     * Handle of the linked program; 0 means not built, which makes ready false and makes draw
     * return false.
     */
    private var program = 0
    /**
     * Filled by create with one entry per name; a uniform the linker dropped maps to -1, which GL
     * ignores on upload, but a name missing from the map would make getValue throw in draw.
     */
    private val uniformLocations = HashMap<String, Int>()
    private var aPos = 0
    /**
     * Reused scratch matrix for the depth-UV-to-screen inverse, rebuilt in every draw so no array
     * is allocated per frame.
     */
    private val uvToNdc = FloatArray(9)
    /**
     * Four corners at NDC ±1; drawn as a triangle strip they form two triangles covering the whole
     * viewport.
     */
    private val quad: FloatBuffer = GlUtil.floatBuffer(
        floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)   // triangle strip
    )
    /**
     * Set by the caller. draw sends it as both u_ScrScale and u_EyeScale, so NDC x is multiplied
     * by it before the depth transform and divided by it again in pointAt; at 1 the two spaces
     * coincide.
     */
    var scrScaleX = 1f   // x scale from NDC to screen position

    /**
     * True once create has produced a program.
     */
    val ready get() = program != 0

    /**
     * Builds the shader program and looks up every location draw needs.
     */
    fun create() {
        // Cleared first so that, if GlUtil.program throws, ready reads false rather than reporting
        // the previous handle.
        program = 0
        program = GlUtil.program(
            """
            attribute vec4 a_Position;
            uniform vec2 u_ScrScale;
            varying vec2 v_Ndc;
            varying vec2 v_Scr;
            void main() {
                gl_Position = a_Position;
                v_Ndc = a_Position.xy;
                v_Scr = a_Position.xy * u_ScrScale;
            }
        """,
            FS
        )
        aPos = GLES20.glGetAttribLocation(program, "a_Position")
        // Cleared so that locations from an earlier program do not survive a rebuild.
        uniformLocations.clear()
        // Every uniform that draw sets must appear here, since draw reads the map with getValue.
        for (n in listOf(
            "u_InvVp", "u_Cam", "u_Fwd", "u_Time", "u_Theme", "u_Depth",
            "u_DepthUv", "u_UvToNdc", "u_Texel", "u_Camera", "u_ScrScale", "u_EyeScale"
        )) {
            uniformLocations[n] = GLES20.glGetUniformLocation(program, n)
        }
    }

    /**
     * Paints the whole viewport and returns true, or returns false without touching GL state when
     * there is no program, the depth texture id is 0, either depth size is not positive, or the
     * transform cannot be inverted. fwd is read as three floats, and the shader measures depth
     * along it.
     */
    fun draw(
        invVp: FloatArray, cx: Float, cy: Float, cz: Float, fwd: FloatArray, time: Float, theme: VrTheme,
        occ: Occlusion, depthW: Int, depthH: Int, cameraTex: Int
    ): Boolean {
        if (program == 0 || occ.textureId == 0 || depthW <= 0 || depthH <= 0) return false
        // Column-major affine layout: u = m[0]x + m[3]y + m[6] and v = m[1]x + m[4]y + m[7], with
        // (x, y) the stretched screen position.
        val m = occ.uvTransform   // screen -> depth UV, affine 3x3, column-major
        val det = m[0] * m[4] - m[3] * m[1]
        // A near-zero determinant leaves the 2x2 part without a usable inverse, so the frame is
        // skipped instead of dividing by it.
        if (abs(det) < 1e-9f) return false
        // inverse: depth UV -> screen (affine)
        val a = m[4] / det; val b = -m[3] / det; val c = -m[1] / det; val d = m[0] / det
        // Columns (a, c) and (b, d) hold the inverted 2x2 part. For example, with m[0] = m[4] =
        // 0.5, m[6] = m[7] = 0.5 and m[1] = m[3] = 0, the determinant is 0.25, a = d = 2 and b = c
        // = 0.
        uvToNdc[0] = a;  uvToNdc[1] = c;  uvToNdc[2] = 0f
        uvToNdc[3] = b;  uvToNdc[4] = d;  uvToNdc[5] = 0f
        // The translation is minus the inverted 2x2 applied to (m[6], m[7]). In the example it is
        // (-1, -1), so depth UV (0.5, 0.5) maps back to (0, 0) and (1, 1) maps back to (1, 1).
        uvToNdc[6] = -(m[6] * a + m[7] * b);  uvToNdc[7] = -(m[6] * c + m[7] * d);  uvToNdc[8] = 1f

        // The quad covers every pixel but carries no real depth, so it neither tests against nor
        // writes the depth buffer, and geometry drawn afterwards is not hidden behind it.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glDepthMask(false)
        GLES20.glUseProgram(program)
        // rayAt unprojects each NDC point at the near and far planes through this matrix, divides
        // by w, and normalizes the difference to get the world-space view ray.
        GLES20.glUniformMatrix4fv(uniformLocations.getValue("u_InvVp"), 1, false, invVp, 0)
        // pointAt places a pixel at u_Cam plus its ray scaled by depth over dot(ray, u_Fwd), with
        // the dot clamped to at least 0.05. For example, depth 2 on a ray whose dot is 0.5 lands 4
        // units from the camera.
        GLES20.glUniform3f(uniformLocations.getValue("u_Cam"), cx, cy, cz)
        GLES20.glUniform3f(uniformLocations.getValue("u_Fwd"), fwd[0], fwd[1], fwd[2])
        // Wrapping keeps the value small enough for the shader's float precision in sin and noise;
        // the animations jump once every 1000 units.
        GLES20.glUniform1f(uniformLocations.getValue("u_Time"), time % 1000f)
        // The shader chooses branches with thresholds at 0.5, 1.5 and so on up to 6.5. Ordinals 0
        // to 6 each get their own sky and ground, ordinal 7 and above share the last branch, and
        // reordering VrTheme changes which look each entry gets. In wallTex, ordinals 1 and 3
        // share the hull panels.
        GLES20.glUniform1f(uniformLocations.getValue("u_Theme"), theme.ordinal.toFloat())
        GLES20.glUniform2f(uniformLocations.getValue("u_ScrScale"), scrScaleX, 1.0f)   // NDC -> screen position
        // Both scales must hold the same value, or pointAt would rebuild the ray through a
        // different pixel from the one being shaded.
        GLES20.glUniform2f(uniformLocations.getValue("u_EyeScale"), scrScaleX, 1.0f)   // screen position -> ray NDC
        // main applies this matrix to each pixel's stretched screen position to get the UV used
        // for both the depth and the camera lookup.
        GLES20.glUniformMatrix3fv(uniformLocations.getValue("u_DepthUv"), 1, false, m, 0)
        // The inverse of u_DepthUv. pointAt uses it to turn a depth UV, the pixel's own or a
        // neighbour's two texels away, back into NDC before building a ray.
        GLES20.glUniformMatrix3fv(uniformLocations.getValue("u_UvToNdc"), 1, false, uvToNdc, 0)
        // One texel in UV units. depthAt steps by it for hand-made bilinear filtering, and main
        // samples two texels each way, crosses the resulting world-space differences to get a
        // normal, and flips that normal to face the viewer.
        GLES20.glUniform2f(uniformLocations.getValue("u_Texel"), 1f / depthW, 1f / depthH)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // The camera image is an external OES texture, which needs the samplerExternalOES type
        // that the FS extension line enables. main takes its Rec. 601 luma as a shade factor of
        // 0.35 + 1.3·luma, capped at 1.4 (luma 0.5 gives 1.0), and mixes 15% of its color into
        // every depth-painted surface.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTex)
        GLES20.glUniform1i(uniformLocations.getValue("u_Camera"), 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        // depthAt treats values below 0.05 as missing. If any of its four texels is missing, it
        // returns the single nearest texel, or 0 when all four are missing, so holes are not
        // blended into valid edges.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, occ.textureId)
        GLES20.glUniform1i(uniformLocations.getValue("u_Depth"), 1)
        // Leaves unit 0 active for whatever draws next.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)

        // glVertexAttribPointer reads from the buffer's current position, so the buffer is rewound
        // on every frame.
        quad.position(0)
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, quad)
        GLES20.glEnableVertexAttribArray(aPos)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(aPos)
        // Afterwards depth writes and depth testing are both on, whatever they were before the
        // call.
        GLES20.glDepthMask(true)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        return true
    }

    companion object {
        /**
         * rawDepth rebuilds one 16-bit value from a low byte in r and a high byte in a as (low +
         * 256·high)/1000; for example, r = 232 and a = 3 give 1.0. main treats depth outside 0.05
         * to 8 as unknown. Normals with y above 0.75 count as floor and below -0.75 as ceiling;
         * anything else is a wall, whose |y| ≤ 0.75 keeps the xz tangent non-zero. Fog blends in
         * up to half sky, about 0.24 at z = 8. ringPlanet counts a miss as tP = 5e4 and draws
         * rings only in front of the planet.
         */
        private const val FS: String = """
            #extension GL_OES_EGL_image_external : require
            #ifdef GL_FRAGMENT_PRECISION_HIGH
            precision highp float;
            #else
            precision mediump float;
            #endif
            varying vec2 v_Ndc;
            varying vec2 v_Scr;
            uniform mat4 u_InvVp;
            uniform vec3 u_Cam;
            uniform vec3 u_Fwd;
            uniform sampler2D u_Depth;
            uniform mat3 u_DepthUv;
            uniform mat3 u_UvToNdc;
            uniform vec2 u_Texel;
            uniform samplerExternalOES u_Camera;
            uniform vec2 u_EyeScale;
        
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

        

            float rawDepth(vec2 uv) {
                vec4 t = texture2D(u_Depth, uv);
                return t.r * 0.255 + t.a * 65.28;
            }
            // bilinear by hand: the texture is NEAREST because its bytes encode one 16-bit value
            float depthAt(vec2 uv) {
                vec2 p = uv / u_Texel - 0.5;
                vec2 f = fract(p);
                vec2 b = (floor(p) + 0.5) * u_Texel;
                float d00 = rawDepth(b);
                float d10 = rawDepth(b + vec2(u_Texel.x, 0.0));
                float d01 = rawDepth(b + vec2(0.0, u_Texel.y));
                float d11 = rawDepth(b + u_Texel);
                float mn = min(min(d00, d10), min(d01, d11));
                if (mn < 0.05) return max(max(d00, d10), max(d01, d11)) > 0.05 ? rawDepth(uv) : 0.0;
                return mix(mix(d00, d10, f.x), mix(d01, d11, f.x), f.y);
            }
            vec3 rayAt(vec2 ndc) {
                vec4 a = u_InvVp * vec4(ndc, -1.0, 1.0);
                vec4 b = u_InvVp * vec4(ndc, 1.0, 1.0);
                return normalize(b.xyz / b.w - a.xyz / a.w);
            }
            vec3 pointAt(vec2 uv, float z) {
                vec3 r = rayAt((u_UvToNdc * vec3(uv, 1.0)).xy / u_EyeScale);
                return u_Cam + r * (z / max(dot(r, u_Fwd), 0.05));
            }

            vec3 wallTex(vec2 p) {
                if (u_Theme < 0.5) {
                    // log cabin: horizontal logs with moss
                    float row = floor(p.y * 4.0);
                    float f = fract(p.y * 4.0);
                    float curve = sin(f * 3.1416);
                    float grain = noise(vec2(p.x * 3.0, p.y * 40.0)) * 0.3;
                    vec3 wood = vec3(0.45, 0.28, 0.14) * (0.55 + 0.45 * curve) + grain * 0.15;
                    float moss = smoothstep(0.6, 0.8, noise(p * 3.0 + row)) * (1.0 - f);
                    return mix(wood, vec3(0.25, 0.45, 0.15), moss * 0.7);
                } else if (u_Theme < 1.5 || (u_Theme > 2.5 && u_Theme < 3.5)) {
                    // space station hull panels (also for the asteroid field)
                    vec2 q = p * vec2(1.5, 1.2);
                    vec2 g = abs(fract(q) - 0.5);
                    float seam = smoothstep(0.46, 0.5, max(g.x, g.y));
                    float panel = 0.12 + 0.06 * hash(floor(q));
                    float pulse = 0.6 + 0.4 * sin(u_Time * 2.0 + floor(q.x) + floor(q.y) * 1.7);
                    return vec3(panel * 0.8, panel, panel * 1.3) + vec3(0.1, 0.8, 1.0) * seam * pulse;
                } else if (u_Theme < 2.5) {
                    vec2 q = p * vec2(4.0, 8.0);
                    q.x += step(1.0, mod(floor(q.y), 2.0)) * 0.5;
                    vec2 f = fract(q);
                    float mortar = smoothstep(0.0, 0.07, min(min(f.x, 1.0 - f.x), min(f.y, 1.0 - f.y)));
                    vec3 brick = vec3(0.62, 0.27, 0.18) * (0.75 + 0.35 * hash(floor(q)));
                    return mix(vec3(0.75, 0.7, 0.62), brick, mortar);
                } else if (u_Theme < 4.5) {
                    // alien rock: layered strata with glowing crystal veins
                    float strata = noise(vec2(p.x * 0.8, p.y * 6.0)) * 0.6 + noise(p * 4.0) * 0.4;
                    vec3 rock = mix(vec3(0.45, 0.18, 0.12), vec3(0.8, 0.42, 0.25), strata);
                    float vein = sst(0.04, 0.0, abs(noise(p * 2.3) - 0.5));
                    return rock + vec3(0.3, 1.0, 0.85) * vein * (0.6 + 0.4 * sin(u_Time * 2.0 + p.x));
                } else if (u_Theme < 5.5) {
                    // reef wall: blue-green rock with moving caustics
                    vec3 rock = mix(vec3(0.08, 0.3, 0.35), vec3(0.2, 0.5, 0.45), noise(p * 3.0));
                    vec2 q = p * 2.0;
                    float ca = abs(sin(q.x + noise(q + u_Time * 0.5) * 3.0) * sin(q.y + noise(q * 1.3 - u_Time * 0.4) * 3.0));
                    return rock + vec3(0.5, 0.9, 1.0) * pow(1.0 - ca, 8.0) * 0.5;
                } else if (u_Theme < 6.5) {
                    // neon: dark panels outlined with glowing lines
                    vec2 g = abs(fract(p * vec2(1.0, 1.5)) - 0.5);
                    float line = sst(0.46, 0.5, max(g.x, g.y));
                    vec3 neon = mix(vec3(1.0, 0.2, 0.8), vec3(0.2, 0.9, 1.0), 0.5 + 0.5 * sin(p.x * 0.7 + u_Time));
                    return vec3(0.04, 0.0, 0.08) + neon * line;
                } else {
                    // winter hut: logs dusted with snow
                    float f = fract(p.y * 4.0);
                    float curve = sin(f * 3.1416);
                    vec3 wood = vec3(0.4, 0.26, 0.15) * (0.55 + 0.45 * curve) + noise(vec2(p.x * 3.0, p.y * 40.0)) * 0.05;
                    float snow = sst(0.35, 0.05, f) * sst(0.4, 0.7, noise(p * 5.0));
                    return mix(wood, vec3(0.92, 0.95, 1.0), snow);
                }
            }

            void main() {
                vec3 d = rayAt(v_Ndc);
                vec2 uv = (u_DepthUv * vec3(v_Scr, 1.0)).xy;
                vec3 camC = texture2D(u_Camera, uv).rgb;
                float lum = dot(camC, vec3(0.299, 0.587, 0.114));
                float z = depthAt(uv);
                vec3 col;
                if (z < 0.05 || z > 8.0) {
                    // no depth: far away or unknown - sky above the horizon, dimmed camera below
                    col = d.y > 0.15 ? sky(d) : mix(camC, sky(vec3(d.x, 0.02, d.z)), 0.5);
                } else {
                    vec3 p = pointAt(uv, z);
                    vec2 s = u_Texel * 2.0;
                    float zx0 = depthAt(uv - vec2(s.x, 0.0)); float zx1 = depthAt(uv + vec2(s.x, 0.0));
                    float zy0 = depthAt(uv - vec2(0.0, s.y)); float zy1 = depthAt(uv + vec2(0.0, s.y));
                    vec3 n = vec3(0.0, 1.0, 0.0);
                    bool ok = zx0 > 0.05 && zx1 > 0.05 && zy0 > 0.05 && zy1 > 0.05;
                    if (ok) {
                        vec3 dx = pointAt(uv + vec2(s.x, 0.0), zx1) - pointAt(uv - vec2(s.x, 0.0), zx0);
                        vec3 dy = pointAt(uv + vec2(0.0, s.y), zy1) - pointAt(uv - vec2(0.0, s.y), zy0);
                        vec3 c = cross(dx, dy);
                        if (dot(c, c) > 1e-10) n = normalize(c);
                        if (dot(n, d) > 0.0) n = -n;
                    }
                    float shade = clamp(0.35 + lum * 1.3, 0.25, 1.4);
                    vec3 surf;
                    if (!ok) {
                        surf = mix(camC, wallTex(vec2(p.x + p.z, p.y)), 0.4);
                    } else if (n.y > 0.75) {
                        surf = ground(p.xz, z) * shade;
                    } else if (n.y < -0.75) {
                        surf = sky(normalize(vec3(d.x, abs(d.y) + 0.2, d.z)));
                    } else {
                        vec2 t = normalize(vec2(-n.z, n.x));
                        surf = wallTex(vec2(dot(p.xz, t), p.y)) * shade;
                    }
                    // small objects (cups, chairs) keep a hint of their real look
                    col = mix(surf, camC, 0.15);
                    float fog = 1.0 - exp(-z * 0.08);
                    col = mix(col, sky(vec3(d.x, 0.05, d.z)), fog * 0.5);
                }
                gl_FragColor = vec4(col, 1.0);
            }
        """
    }
}
