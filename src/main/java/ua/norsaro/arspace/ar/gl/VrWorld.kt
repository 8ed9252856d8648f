/*
 * Renders a full virtual surrounding in one fullscreen pass: the Kotlin side packs camera pose,
 * theme, scene geometry and procedurally placed objects into uniforms, and a fragment shader
 * traces each pixel's view ray against them. Callers fill the public arrays walls, boxes, boxesB
 * and bound and their counts, call create once with a GL context current, then call draw every
 * frame on that same GL thread. In the shader, each layer may replace or blend over the color so
 * far: ground or sky, then objects, furniture boxes, walls, play-area boundary and depth-map
 * obstacles. Objects, boxes and walls compare against tHit, the nearest solid distance so far, so
 * they hide behind earlier hits.
 */
package ua.norsaro.arspace.ar.gl

import android.opengl.GLES11Ext
import android.opengl.GLES20
import kotlin.math.cos
import kotlin.math.sin

/**
 * The virtual world, drawn as a fullscreen quad by a fragment shader that casts one view ray per
 * pixel: sky, procedural ground, world objects, ARCore walls and furniture, the play-area boundary
 * and obstacles from the live ARCore depth map. No model assets, everything is computed from the view ray.
 */
class VrWorld {

    /**
     * GL program handle; 0 means not created, which both draw and ready check.
     */
    private var program = 0
    /**
     * Location of a_Position, looked up in create and used for the quad's vertex pointer.
     */
    private var aPos = 0
    /**
     * Maps a uniform name to its location. create fills it and draw reads it with getValue, which
     * throws for a name never registered. A location of -1, from a uniform the GLSL compiler
     * dropped, is still stored, and glUniform calls on -1 do nothing.
     */
    private val u = HashMap<String, Int>()
    /**
     * Four clip-space corners in GL_TRIANGLE_STRIP order; they form two triangles covering the
     * whole viewport, so the fragment shader runs once per pixel.
     */
    private val quad = GlUtil.floatBuffer(
        floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f),
    )

    /** Wall segments found by ARCore, as (x1, z1, x2, z2). */
    val walls = FloatArray(MAX_WALLS * 4)
    /**
     * The shader reads only the first wallCount segments, and its loop stops at 8 however large
     * this is; draw always uploads all 8 slots.
     */
    var wallCount = 0

    /** ARCore-detected furniture as solid boxes: (cx, cz, halfX, halfZ), then (top, cos angle, sin angle, unused). */
    val boxes = FloatArray(MAX_BOXES * 4)
    /**
     * Parallel to boxes, one vec4 per box at the same index. The shader turns the ray into the
     * box's own frame with the cos/sin pair, then tests it against an axis-aligned box spanning
     * -halfX..halfX, floor..top and -halfZ..halfZ.
     */
    val boxesB = FloatArray(MAX_BOXES * 4)
    /**
     * Same rule as wallCount: the shader stops at boxCount and never goes past MAX_BOXES.
     */
    var boxCount = 0

    /** The play area as a cylinder boundary: (cx, cz, radius). */
    val bound = FloatArray(3)
    /**
     * Warning distance, in the same units as the camera position. Walls start to glow when the
     * camera comes within 2.2 × warnM of them, and depth-map obstacles are marked only while their
     * horizontal distance is under warnM.
     */
    var warnM = 1.2f
    /**
     * Pass distance, the closer threshold. Walls shift toward red between 1.5 × passM and passM,
     * and depth-map obstacles fade to the camera image below 1.3 × passM. With the default 0.5,
     * the wall tint starts at 0.75 and is full at 0.5.
     */
    var passM = 0.5f

    /**
     * True only after create has stored a non-zero program.
     */
    val ready get() = program != 0

    /**
     * Compiles and links the shaders, then caches the attribute and uniform locations. It needs a
     * current GL context, and the handles it stores belong to that context.
     */
    fun create() {
        // Cleared first so that if GlUtil.program throws, program stays 0 and ready and draw treat
        // the world as not created instead of keeping a handle from an earlier call.
        program = 0
        program = GlUtil.program(VS, FS)
        aPos = GLES20.glGetAttribLocation(program, "a_Position")
        u.clear()
        // Local helper that registers one name. Every uniform draw sets must be listed here, or
        // getValue in draw throws.
        fun f(name: String) { u[name] = GLES20.glGetUniformLocation(program, name) }
        f("u_InvVp"); f("u_Cam"); f("u_Fwd"); f("u_Floor"); f("u_Time"); f("u_Theme")
        f("u_Depth"); f("u_DepthUv"); f("u_Guard"); f("u_ScrScale")
        f("u_Camera"); f("u_CamUv"); f("u_Pass"); f("u_Warn"); f("u_PassM")
        f("u_Walls"); f("u_WallCount"); f("u_Boxes"); f("u_BoxesB"); f("u_BoxCount"); f("u_Bound")
        f("u_ObjC"); f("u_ObjR"); f("u_ObjCount"); f("u_CamBlack")
    }

    // World objects: ellipsoids placed per theme (0 rock, 1 crystal, 2 island, 3 jelly, 4 coral,
    // 5 tower, 6 spruce). Up to MAX_OBJ per frame, positioned here, shaded on the GPU.
    private val objC = FloatArray(MAX_OBJ * 4)   // (cx, cy, cz, kind + tint 0..0.9)
    /**
     * Holds the semi-axes (rx, ry, rz). The fourth component is the largest semi-axis, which is
     * the radius of a sphere enclosing the ellipsoid.
     */
    private val objR = FloatArray(MAX_OBJ * 4)   // (rx, ry, rz, bounding radius)
    /**
     * Number of valid slots in objC/objR this frame. Slots past it keep old values, which the
     * shader never reads because its loop breaks at u_ObjCount.
     */
    private var objCount = 0
    /**
     * For example, 0.7 gives (6 + 9.8).toInt() = 15 objects, 0 gives 6 and 1 gives 20;
     * updateObjects clamps the count to 1..MAX_OBJ for any value.
     */
    var density = 0.7f                           // higher density -> more objects

    /**
     * Rebuilds the object table each frame from the theme, the time and the floor height. Each
     * index i draws three stable pseudo-random values from rnd, so an object keeps its kind, size
     * and tint across frames. Only the orbit angle, and the bobbing of islands and jellyfish,
     * change with time. Kinds placed at a0·TWO_PI (crystals, coral, towers, spruces) stay put,
     * while rocks, islands and jellyfish use ang and circle the origin.
     */
    private fun updateObjects(theme: VrTheme, time: Float, floorY: Float) {
        // Reset first so that a theme without objects, or an early return, leaves the shader with
        // zero objects.
        objCount = 0
        if (!theme.hasObjects) return
        // The count scales with density and is clamped to the fixed uniform array length the
        // shader declares.
        val n = (6 + 14 * density).toInt().coerceIn(1, MAX_OBJ)
        // A theme with no branch in the when below returns on the first pass, leaving objCount at
        // 0 even if hasObjects is true.
        for (i in 0 until n) {
            // Three independent values in [0, 1) per object, fixed for a given i.
            val a0 = rnd(i, 1); val a1 = rnd(i, 2); val a2 = rnd(i, 3)
            // a1 picks the orbit direction, so about half the objects go each way.
            val dir = if (a1 > 0.5f) 1f else -1f
            // Angular speed runs from 0.004 to 0.016 radians per time unit. For example, a2 = 0.5
            // with a1 > 0.5 adds 0.010·time to the start angle.
            val ang = a0 * TWO_PI + (a2 * 0.012f + 0.004f) * time * dir
            // Squaring a1 pushes most objects toward the inner rings. The radius runs from 7 to
            // 45, and a1 = 0.5 gives 7 + 38·0.25 = 16.5.
            val r = 7f + 38f * a1 * a1
            var cx: Float; var cz: Float; var cy: Float
            var kind: Int; var rx: Float; var ry: Float; var rz: Float
            when (theme) {
                VrTheme.ASTEROIDS -> {       // rocks circling the play area
                    // Scale runs from 0.3 to 2.9. The other two axes are squashed by a0 and a1, so
                    // rocks are not spheres.
                    val s = 0.3f + 2.6f * a2 * a2
                    // Height centres on 1.5 above the floor when a2 = 0.45 and spreads with r, so
                    // far rocks sit higher or lower. For example, a2 = 0.9 and r = 20 give floorY
                    // + 1.5 + 0.45·14 = floorY + 7.8.
                    kind = K_ROCK; cx = cos(ang) * r; cy = floorY + 1.5f + (a2 - 0.45f) * r * 0.7f; cz = sin(ang) * r
                    rx = s; ry = s * (0.6f + 0.4f * a0); rz = s * (0.75f + 0.3f * a1)
                }
                // a2 splits this theme's objects: roughly 55% crystals and the rest islands.
                VrTheme.ALIEN -> if (a2 < 0.55f) {   // crystal shards growing from the ground
                    val s = 0.25f + a0 * 0.7f
                    // The centre is at floor level with a tall ry. The shader's object test starts
                    // from the ground hit distance, so the lower half stays hidden and the visible
                    // part rises from the ground like a shard.
                    kind = K_CRYSTAL; cx = cos(a0 * TWO_PI) * r; cy = floorY; cz = sin(a0 * TWO_PI) * r
                    rx = s; ry = s * (3f + 4f * a1); rz = s
                } else {                             // floating rock islands
                    val s = 0.6f + a0 * 2.2f
                    // Islands sit 3 to 12 above the floor; adding i to the phase keeps them from
                    // bobbing in step.
                    kind = K_ISLAND; cx = cos(ang) * r; cy = floorY + 3f + 9f * a1 + sin(time * 0.3f + i) * 0.3f
                    cz = sin(ang) * r; rx = s; ry = s * 0.45f; rz = s * 0.9f
                }
                VrTheme.UNDERWATER -> if (a2 < 0.5f) {   // jellyfish drifting up and down
                    val s = 0.25f + a0 * 0.6f
                    // Jellyfish orbit at half the normal radius, 1 to 5 above the floor, bobbing
                    // by ±0.6.
                    kind = K_JELLY; cx = cos(ang) * r * 0.5f; cy = floorY + 1f + 4f * a1 + sin(time * 0.5f + i) * 0.6f
                    cz = sin(ang) * r * 0.5f; rx = s; ry = s * 0.7f; rz = s
                } else {                             // coral / reef columns
                    val s = 0.4f + a0 * 1.2f
                    // Coral uses a fixed angle at 0.6 of the radius and is half buried like the
                    // crystals.
                    kind = K_CORAL; cx = cos(a0 * TWO_PI) * r * 0.6f; cy = floorY; cz = sin(a0 * TWO_PI) * r * 0.6f
                    rx = s; ry = s * (1f + 1.5f * a1); rz = s
                }
                VrTheme.NEON -> {            // towers rising above the grid
                    val s = 0.8f + a0 * 1.5f
                    // Towers are pushed 6 further out (13 to 51) and are up to 11 times as tall as
                    // they are wide.
                    kind = K_TOWER; cx = cos(a0 * TWO_PI) * (r + 6f); cy = floorY; cz = sin(a0 * TWO_PI) * (r + 6f)
                    rx = s; ry = s * (3f + 8f * a1); rz = s
                }
                VrTheme.WINTER -> {          // snowy spruces
                    val s = 0.4f + a0 * 0.6f
                    // Spruces cluster nearer in: 0.6·r + 2 gives 6.2 to 29.
                    kind = K_SPRUCE; cx = cos(a0 * TWO_PI) * (r * 0.6f + 2f); cy = floorY; cz = sin(a0 * TWO_PI) * (r * 0.6f + 2f)
                    rx = s; ry = s * (4f + 3f * a1); rz = s
                }
                else -> return
            }
            // Kind and tint share one float. Kind is the integer part, and 0.9·a1 stays below 0.9,
            // so the shader's floor recovers the kind and fract / 0.9 recovers a1 in 0..1. For
            // example, a spruce with a1 = 0.5 stores 6.45.
            objC[i * 4] = cx; objC[i * 4 + 1] = cy; objC[i * 4 + 2] = cz; objC[i * 4 + 3] = kind + 0.9f * a1
            objR[i * 4] = rx; objR[i * 4 + 1] = ry; objR[i * 4 + 2] = rz
            // The shader rejects a ray that misses this enclosing sphere before it runs the exact
            // ellipsoid test.
            objR[i * 4 + 3] = maxOf(rx, ry, rz)   // bounding radius for the fast reject
            objCount++
        }
    }

    /**
     * Draws the world over the whole viewport once create has run. invVp is the inverse
     * view-projection that builds each pixel's ray, and (cx, cy, cz) is where the ray starts. fwd
     * is the camera's forward axis, which turns depth-map z into distance along the ray. cameraTex
     * is an external OES texture, and camUv maps screen coordinates into it. occ is an optional
     * depth source. Objects are refreshed before any uniform is set.
     */
    fun draw(
        invVp: FloatArray, cx: Float, cy: Float, cz: Float, fwd: FloatArray,
        floorY: Float, time: Float, theme: VrTheme, occ: Occlusion?,
        cameraTex: Int, camUv: FloatArray,
    ) {
        // Without a program nothing is drawn and no GL state is changed.
        if (program == 0) return
        updateObjects(theme, time, floorY)
        // The quad must cover everything whatever depth is already stored, and must not write
        // depth, so it does not block later geometry. Both are switched back on at the end,
        // whatever their state was before the call.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glDepthMask(false)
        GLES20.glUseProgram(program)
        // Passed without transposition, so invVp is read in column-major order.
        GLES20.glUniformMatrix4fv(u.getValue("u_InvVp"), 1, false, invVp, 0)
        GLES20.glUniform3f(u.getValue("u_Cam"), cx, cy, cz)
        // Only the first three components of fwd are read.
        GLES20.glUniform3f(u.getValue("u_Fwd"), fwd[0], fwd[1], fwd[2])
        GLES20.glUniform1f(u.getValue("u_Floor"), floorY)
        // Wrapping keeps the value small, so the shader's sin(u_Time·k) terms keep float
        // precision, especially under mediump.
        GLES20.glUniform1f(u.getValue("u_Time"), time % 1000f)
        // The shader picks branches by comparing against 0.5, 1.5, … 6.5. Ordinal n selects the
        // n-th branch, and any ordinal of 7 or more falls into the last one.
        GLES20.glUniform1f(u.getValue("u_Theme"), theme.ordinal.toFloat())
        // Scales NDC into v_Scr, the coordinate fed to the camera and depth UV matrices.
        GLES20.glUniform2f(u.getValue("u_ScrScale"), scrScaleX, scrScaleY)
        GLES20.glUniform1f(u.getValue("u_Warn"), warnM)
        GLES20.glUniform1f(u.getValue("u_PassM"), passM)
        // Passthrough needs both the flag and a non-zero camera texture; without both, the shader
        // never samples u_Camera.
        GLES20.glUniform1f(u.getValue("u_Pass"), if (passthrough && cameraTex != 0) 1f else 0f)
        // Multiplies every camera sample by zero, so passthrough regions show black instead of the
        // feed.
        GLES20.glUniform1f(u.getValue("u_CamBlack"), if (cameraBlack) 1f else 0f)
        // All 8 slots are uploaded each frame. For each wall, the shader intersects the ray with
        // the vertical plane through the segment. It keeps hits in front of tHit, within the
        // segment (0..1 along it) and between the floor and 2.6 above it. It then blends a glowing
        // grid whose strength rises from 0.12 to 0.67 as the camera's distance to the segment
        // falls from 2.2·warnM to 0.6·warnM.
        GLES20.glUniform4fv(u.getValue("u_Walls"), 8, walls, 0)
        GLES20.glUniform1f(u.getValue("u_WallCount"), wallCount.toFloat())
        // The shader slab-tests the ray against each box in its rotated frame. A hit counts only
        // if the entry distance is positive, so nothing is drawn from inside a box. The top face
        // gets the full ground material and the sides are dimmed to 0.6. Edges, where two face
        // coordinates approach ±1, pulse in the accent color.
        GLES20.glUniform4fv(u.getValue("u_Boxes"), 6, boxes, 0)
        // The second vec4 of each box, uploaded in full like boxes.
        GLES20.glUniform4fv(u.getValue("u_BoxesB"), 6, boxesB, 0)
        GLES20.glUniform1f(u.getValue("u_BoxCount"), boxCount.toFloat())
        // Holds (cx, cz, radius); a radius of 0 or less turns off the boundary grid, its floor
        // ring and the outside passthrough. The shader uses the far cylinder root, which is the
        // exit point when inside. It shows the grid up to 3 above the floor, fading in from 1.4 to
        // 0.3 inside the edge. Outside the circle, with passthrough on, the camera image blends in
        // at 0.6 at the edge and reaches full strength 0.1 beyond it.
        GLES20.glUniform3f(u.getValue("u_Bound"), bound[0], bound[1], bound[2])
        // Only the first objCount entries matter. The shader skips an object whose enclosing
        // sphere lies wholly behind the camera, lies beyond the nearest hit so far, or is missed
        // by the ray. It then solves the exact hit in space scaled by 1/radii, where the ellipsoid
        // becomes a unit sphere. Only the nearest hit is shaded, then fogged toward 0.6 of the
        // background by hitT/140 up to 0.7; a hit at 70 gets half.
        GLES20.glUniform4fv(u.getValue("u_ObjC"), MAX_OBJ, objC, 0)
        GLES20.glUniform4fv(u.getValue("u_ObjR"), MAX_OBJ, objR, 0)
        GLES20.glUniform1f(u.getValue("u_ObjCount"), objCount.toFloat())
        // A 3×3 matrix applied to (v_Scr, 1) to get the camera texture coordinate.
        GLES20.glUniformMatrix3fv(u.getValue("u_CamUv"), 1, false, camUv, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // The camera texture stays on unit 0 for the whole draw. When cameraTex is 0 this binds
        // nothing, which is why u_Pass is 0 in that case.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTex)
        GLES20.glUniform1i(u.getValue("u_Camera"), 0)
        // Depth obstacles need a depth source that has a texture. The shader combines two channels
        // into z along the camera axis, then divides by the cosine to u_Fwd (floored at 0.2) to
        // get distance along the ray. It splits that into horizontal distance hd and world height.
        // Strength is (warnM − hd)/(warnM − passM): 1.2, 0.5 and hd = 0.85 give 0.5. The marking
        // is drawn as an 18-pixel screen grid.
        val guard = occ != null && occ.textureId != 0
        GLES20.glUniform1f(u.getValue("u_Guard"), if (guard) 1f else 0f)
        // The sampler always points at unit 1, even when no depth texture is bound there; u_Guard
        // = 0 keeps the shader from reading it.
        GLES20.glUniform1i(u.getValue("u_Depth"), 1)
        if (guard) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
            // occ is non-null here, because guard is true only when it is.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, occ!!.textureId)
            // uvTransform maps (v_Scr, 1) to depth texture coordinates. The shader ignores pixels
            // whose result falls outside 0..1.
            GLES20.glUniformMatrix3fv(u.getValue("u_DepthUv"), 1, false, occ.uvTransform, 0)
            // Unit 0 is made active again, so later texture binds do not land on the depth unit.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        }
        // glVertexAttribPointer reads the client buffer from its current position, so the buffer
        // is rewound in case something moved it.
        quad.position(0)
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, quad)
        GLES20.glEnableVertexAttribArray(aPos)
        // Four vertices in strip order draw the two triangles of the fullscreen quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(aPos)
        // Restores the depth state turned off at the start of draw.
        GLES20.glDepthMask(true)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
    }

    /**
     * These sizes must match the array lengths written into FS, and draw uploads exactly these
     * counts.
     */
    companion object {
        /** Max furniture boxes; matches the shader's u_Boxes[6]. */
        const val MAX_BOXES = 6
        /** Max world objects per frame; matches the shader's u_ObjC[20]. */
        const val MAX_OBJ = 20
        /** Matches the shader's u_Walls[8]. */
        const val MAX_WALLS = 8
        /**
         * These are stored as the integer part of objC's fourth component. shadeObject branches on
         * them in this order, and any value of 6 or more is shaded as a spruce.
         */
        private const val K_ROCK = 0; private const val K_CRYSTAL = 1; private const val K_ISLAND = 2
        private const val K_JELLY = 3; private const val K_CORAL = 4; private const val K_TOWER = 5; private const val K_SPRUCE = 6

        /** Integer hash -> [0,1); stable across frames. */
        private fun rnd(i: Int, k: Int): Float {
            // Kotlin Int multiplication wraps on overflow, so the mix is deterministic for any i
            // and k and returns the same value every frame for the same pair.
            var n = i * 374761393 + k * 668265263
            n = ((n ushr 13) xor n) * 1274126177
            n = (n ushr 16) xor n
            // Keeps the low 24 bits and divides by 2^24. Each such integer is exact in a Float, so
            // the result lies in [0, 1) and never reaches 1.
            return (n and 0xFFFFFF).toFloat() / 16777216f
        }
        /**
         * 2π as a Float, used for start angles.
         */
        private const val TWO_PI = 6.2831855f

        /**
         * Vertex shader: passes the quad corner through unchanged as both the clip position and
         * v_Ndc, plus its scaled copy as v_Scr. Interpolation across the quad gives each pixel its
         * own NDC for building the ray, and its own screen coordinate for the camera and depth
         * lookups.
         */
        const val VS = """
            attribute vec4 a_Position;
            uniform vec2 u_ScrScale;
            varying vec2 v_Ndc;
            varying vec2 v_Scr;
            void main() {
                gl_Position = a_Position;
                v_Ndc = a_Position.xy;
                v_Scr = a_Position.xy * u_ScrScale;
            }
        """

        /**
         * Shared GLSL spliced into FS. hash and value noise drive the per-theme textures.
         * ringPlanet ray-casts a sphere of angular radius ar in direction pd plus a ring plane,
         * and draws rings between 1.25 and 2.3 planet radii only where the ring is nearer than the
         * planet. sky maps a direction to a color, and ground maps a floor point to a color. Both
         * choose their branch from u_Theme, with the last branch taking every theme from 7 upward.
         */
        const val COMMON = """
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

        """

        /**
         * Fragment shader: the extension directive must come first, and precision falls back to
         * mediump on GPUs without high fragment precision. main unprojects the pixel at the near
         * and far planes to get the ray direction, starting from u_Cam. A downward ray meets the
         * floor at t = height / −d.y, and that hit is fogged by 1 − exp(−0.03t); t = 50 gives
         * about 0.78. For theme 3 the floor ends 9 from the origin with an accent glow at its rim,
         * and rays past it see sky.
         */
        private val FS = """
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
            uniform float u_Floor;
            uniform sampler2D u_Depth;
            uniform mat3 u_DepthUv;
            uniform float u_Guard;
            uniform samplerExternalOES u_Camera;
            uniform mat3 u_CamUv;
            uniform float u_Pass;
            uniform float u_CamBlack;
            uniform float u_Warn;
            uniform float u_PassM;
            uniform vec4 u_Walls[8];
            uniform float u_WallCount;
            uniform vec4 u_Boxes[6];
            uniform vec4 u_BoxesB[6];
            uniform float u_BoxCount;
            uniform vec3 u_Bound;
            uniform vec4 u_ObjC[20];
            uniform vec4 u_ObjR[20];
            uniform float u_ObjCount;
        """ + COMMON +
        """
            vec3 accent() {
                if (u_Theme < 0.5) return vec3(0.55, 1.0, 0.45);
                if (u_Theme < 1.5) return vec3(0.2, 0.85, 1.0);
                if (u_Theme < 2.5) return vec3(1.0, 0.75, 0.35);
                if (u_Theme < 3.5) return vec3(0.25, 0.8, 1.0);
                if (u_Theme < 4.5) return vec3(0.35, 1.0, 0.85);
                if (u_Theme < 5.5) return vec3(0.4, 0.95, 1.0);
                if (u_Theme < 6.5) return vec3(1.0, 0.3, 0.85);
                return vec3(0.7, 0.85, 1.0);
            }

            float grid(vec2 q, float w) {
                vec2 g = abs(fract(q) - 0.5);
                return sst(0.5 - w, 0.5, max(g.x, g.y));
            }

            // ray vs ellipsoid (center c, radii r); returns t or -1, normal in n
            float ellipsoid(vec3 ro, vec3 rd, vec3 c, vec3 r, out vec3 n) {
                vec3 o = (ro - c) / r;
                vec3 dd = rd / r;
                float a = dot(dd, dd);
                float b = dot(o, dd);
                float cc = dot(o, o) - 1.0;
                float h = b * b - a * cc;
                n = vec3(0.0, 1.0, 0.0);
                if (h < 0.0) return -1.0;
                float t = (-b - sqrt(h)) / a;
                if (t < 0.0) return -1.0;
                n = normalize((o + dd * t) / r);
                return t;
            }

            // shading of the nearest world object; kind = floor(w), tint = fract(w) / 0.9
            vec3 shadeObject(float kw, vec3 n, vec3 p, vec3 rd) {
                float kind = floor(kw + 0.001);
                float tint = clamp(fract(kw) / 0.9, 0.0, 1.0);
                vec3 sunD = normalize(vec3(0.7, 0.3, 0.6));
                if (u_Theme > 3.5) sunD = normalize(vec3(-0.4, 0.18, -0.9));
                float lit = clamp(dot(n, sunD), 0.0, 1.0);
                float rim = 1.0 - abs(dot(n, rd));
                float rough = noise(n.xy * 5.0 + n.z * 3.0 + kw * 7.0) * 0.6 + noise(n.yz * 13.0 + kw) * 0.4;
                if (kind < 0.5) {
                    vec3 base = mix(vec3(0.32, 0.29, 0.27), vec3(0.5, 0.42, 0.35), tint);
                    float crater = sst(0.62, 0.7, noise(n.xz * 7.0 + kw * 3.1));
                    return base * (0.65 + 0.5 * rough) * (1.0 - crater * 0.35) * (0.06 + 0.95 * lit)
                        + vec3(0.25, 0.35, 0.6) * rim * rim * rim * 0.25;
                } else if (kind < 1.5) {
                    vec3 base = vec3(0.25, 0.95, 0.85);
                    return base * (0.35 + 0.6 * lit) * (0.8 + 0.3 * rough) + vec3(0.5, 1.0, 0.9) * rim * rim * 0.8;
                } else if (kind < 2.5) {
                    return vec3(0.55, 0.3, 0.22) * (0.65 + 0.5 * rough) * (0.1 + 0.9 * lit);
                } else if (kind < 3.5) {
                    vec3 base = mix(vec3(1.0, 0.4, 0.8), vec3(0.4, 0.8, 1.0), tint);
                    return base * (0.3 + 0.5 * lit) + base * rim * rim * 1.2;
                } else if (kind < 4.5) {
                    vec3 base = mix(vec3(1.0, 0.45, 0.35), vec3(0.95, 0.75, 0.3), tint);
                    return base * (0.3 + 0.5 * lit) * (0.7 + 0.5 * rough) + base * rim * rim * 0.2;
                } else if (kind < 5.5) {
                    vec3 base = mix(vec3(0.2, 0.9, 1.0), vec3(1.0, 0.25, 0.85), tint);
                    float win = step(0.6, hash(floor(p.xz * 3.0) + floor(p.y * 2.5)));
                    return vec3(0.03, 0.0, 0.06) + base * (pow(rim, 1.5) * 1.2 + win * 0.5);
                }
                float snow = sst(0.2, 0.6, n.y + noise(p.xz * 6.0 + p.y * 3.0) * 0.4);
                return mix(vec3(0.1, 0.3, 0.18) * (0.3 + 0.6 * lit), vec3(0.85, 0.9, 1.0) * (0.5 + 0.5 * lit), snow);
            }

            void main() {
                vec4 na = u_InvVp * vec4(v_Ndc, -1.0, 1.0);
                vec4 nb = u_InvVp * vec4(v_Ndc, 1.0, 1.0);
                vec3 d = normalize(nb.xyz / nb.w - na.xyz / na.w);
                vec3 ro = u_Cam;
                vec3 col;
                float tHit = 5e4;
                float camH = ro.y - u_Floor;
                vec3 acc = accent();
                bool onGround = false;
                if (d.y < 0.0) {
                    float t = camH / -d.y;
                    vec2 p = ro.xz + d.xz * t;
                    float deck = 5e4;
                    if (u_Theme > 2.5 && u_Theme < 3.5) deck = 9.0;
                    float pr = length(p);
                    if (pr < deck) {
                        float fog = 1.0 - exp(-t * 0.03);
                        col = mix(ground(p, t), sky(vec3(d.x, 0.02, d.z)), clamp(fog, 0.0, 1.0));
                        if (deck < 4e4) col += acc * sst(0.35, 0.0, deck - pr) * 0.8;
                        tHit = t;
                        onGround = true;
                    }
                }
                if (!onGround) col = sky(d);

                // world objects: cheap bounding-sphere reject, then the exact ellipsoid; shade only the nearest
                if (u_ObjCount > 0.5) {
                    float hitT = tHit;
                    float hitK = -1.0;
                    vec3 hitN = vec3(0.0, 1.0, 0.0);
                    for (int i = 0; i < 20; i++) {
                        if (float(i) >= u_ObjCount) break;
                        vec4 oc = u_ObjC[i];
                        vec4 orr = u_ObjR[i];
                        vec3 L = oc.xyz - ro;
                        float tca = dot(L, d);
                        if (tca + orr.w < 0.0 || tca - orr.w > hitT) continue;
                        float d2 = dot(L, L) - tca * tca;
                        if (d2 > orr.w * orr.w) continue;
                        vec3 n;
                        float t = ellipsoid(ro, d, oc.xyz, orr.xyz, n);
                        if (t > 0.0 && t < hitT) {
                            hitT = t;
                            hitK = oc.w;
                            hitN = n;
                        }
                    }
                    if (hitK > -0.5) {
                        vec3 bgc = col;
                        col = shadeObject(hitK, hitN, ro + d * hitT, d);
                        col = mix(col, bgc * 0.6, clamp(hitT / 140.0, 0.0, 0.7));
                        tHit = hitT;
                    }
                }

                // furniture found by ARCore: solid blocks of the world's material
                for (int i = 0; i < 6; i++) {
                    if (float(i) >= u_BoxCount) break;
                    vec4 bx = u_Boxes[i];
                    vec4 bb = u_BoxesB[i];
                    vec2 q = ro.xz - bx.xy;
                    vec3 lo = vec3(q.x * bb.y + q.y * bb.z, ro.y, -q.x * bb.z + q.y * bb.y);
                    vec3 ld = vec3(d.x * bb.y + d.z * bb.z, d.y, -d.x * bb.z + d.z * bb.y);
                    vec3 bmin = vec3(-bx.z, u_Floor, -bx.w);
                    vec3 bmax = vec3(bx.z, bb.x, bx.w);
                    vec3 inv = 1.0 / (ld + vec3(1e-5));
                    vec3 t0 = (bmin - lo) * inv;
                    vec3 t1 = (bmax - lo) * inv;
                    vec3 tn = min(t0, t1);
                    vec3 tf = max(t0, t1);
                    float tN = max(max(tn.x, tn.y), tn.z);
                    float tF = min(min(tf.x, tf.y), tf.z);
                    if (tN < tF && tF > 0.0 && tN > 0.0 && tN < tHit) {
                        tHit = tN;
                        vec3 lp = lo + ld * tN;
                        vec3 rel = (lp - (bmin + bmax) * 0.5) / max((bmax - bmin) * 0.5, vec3(0.01));
                        vec3 ar = abs(rel);
                        float edge = sst(0.86, 0.98, max(max(min(ar.x, ar.y), min(ar.y, ar.z)), min(ar.x, ar.z)));
                        float top = step(ar.x, ar.y) * step(ar.z, ar.y);
                        vec3 m = ground(lp.xz * 2.0 + lp.y, tN) * mix(0.6, 1.0, step(0.5, top));
                        col = m + acc * edge * (0.6 + 0.4 * sin(u_Time * 3.0));
                    }
                }

                // walls found by ARCore: translucent energy barriers, brighter when close
                for (int i = 0; i < 8; i++) {
                    if (float(i) >= u_WallCount) break;
                    vec4 w = u_Walls[i];
                    vec2 sd = w.zw - w.xy;
                    float len = length(sd);
                    vec2 nn = vec2(-sd.y, sd.x) / max(len, 1e-3);
                    float den = dot(d.xz, nn);
                    if (abs(den) < 1e-4) continue;
                    float t = dot(w.xy - ro.xz, nn) / den;
                    if (t <= 0.0 || t >= tHit) continue;
                    vec3 hp = ro + d * t;
                    float s = dot(hp.xz - w.xy, sd) / max(len * len, 1e-4);
                    if (s < 0.0 || s > 1.0 || hp.y < u_Floor || hp.y > u_Floor + 2.6) continue;
                    vec2 pa = ro.xz - w.xy;
                    float camD = length(pa - sd * clamp(dot(pa, sd) / max(len * len, 1e-4), 0.0, 1.0));
                    float near = sst(u_Warn * 2.2, u_Warn * 0.6, camD);
                    float hex = grid(vec2(s * len, hp.y) * 3.0, 0.06);
                    float scan = 0.5 + 0.5 * sin(hp.y * 6.0 - u_Time * 3.0);
                    float k = 0.12 + near * 0.55;
                    vec3 wc = mix(acc, vec3(1.0, 0.25, 0.25), sst(u_PassM * 1.5, u_PassM, camD));
                    col = mix(col, wc, k * (0.35 + 0.65 * hex) * (0.8 + 0.2 * scan));
                    if (near > 0.99) tHit = t;
                }

                // play-area boundary: cylinder grid appearing as you approach
                if (u_Bound.z > 0.0) {
                    vec2 oc = ro.xz - u_Bound.xy;
                    float left = u_Bound.z - length(oc);
                    float A = dot(d.xz, d.xz);
                    float B = dot(oc, d.xz);
                    float C = dot(oc, oc) - u_Bound.z * u_Bound.z;
                    float h = B * B - A * C;
                    if (h > 0.0 && A > 1e-5) {
                        float t = (-B + sqrt(h)) / A;
                        vec3 hp = ro + d * t;
                        if (t > 0.0 && hp.y > u_Floor && hp.y < u_Floor + 3.0) {
                            float ang = atan(hp.z - u_Bound.y, hp.x - u_Bound.x) * u_Bound.z;
                            float g = grid(vec2(ang, hp.y) * 2.5, 0.05);
                            float vis = sst(1.4, 0.3, left);
                            col = mix(col, acc, vis * (0.15 + 0.75 * g));
                        }
                    }
                    if (d.y < 0.0) {
                        vec2 p = ro.xz + d.xz * (camH / -d.y) - u_Bound.xy;
                        float ring = sst(0.06, 0.0, abs(length(p) - u_Bound.z));
                        col = mix(col, acc, ring * 0.7);
                    }
                    if (left < 0.0 && u_Pass > 0.5) {
                        vec3 real = texture2D(u_Camera, (u_CamUv * vec3(v_Scr, 1.0)).xy).rgb * (1.0 - u_CamBlack);
                        col = mix(col, real, clamp(-left * 4.0 + 0.6, 0.0, 1.0));
                    }
                }

                // depth map (z along the camera axis): real obstacles show through as a grid,
                // very close ones as the real camera; the floor and the user's own body are not obstacles
                if (u_Guard > 0.5) {
                    vec2 uv = (u_DepthUv * vec3(v_Scr, 1.0)).xy;
                    if (uv.x >= 0.0 && uv.x <= 1.0 && uv.y >= 0.0 && uv.y <= 1.0) {
                        vec4 dt = texture2D(u_Depth, uv);
                        float z = dt.r * 0.255 + dt.a * 65.28;
                        float range = z / max(dot(d, u_Fwd), 0.2);
                        float wy = ro.y + d.y * range;
                        float hd = length(d.xz) * range;
                        if (z > 0.05 && hd > 0.35 && hd < u_Warn && wy > u_Floor + 0.15) {
                            float line = grid(gl_FragCoord.xy / 18.0, 0.1);
                            float k = clamp((u_Warn - hd) / max(u_Warn - u_PassM, 0.1), 0.0, 1.0);
                            vec3 wc = mix(acc, vec3(1.0, 0.2, 0.25), k);
                            col = mix(col, wc, k * (0.25 + 0.6 * line));
                            if (u_Pass > 0.5 && hd < u_PassM * 1.3) {
                                vec3 cam = texture2D(u_Camera, (u_CamUv * vec3(v_Scr, 1.0)).xy).rgb * (1.0 - u_CamBlack);
                                float pk = sst(u_PassM * 1.3, u_PassM * 0.8, hd);
                                col = mix(col, cam * 0.85 + wc * 0.15, pk);
                            }
                        }
                    }
                }
                gl_FragColor = vec4(col, 1.0);
            }
        """
    }

    /**
     * Applied in VS as v_Scr = NDC × (scrScaleX, scrScaleY). At 1, v_Scr equals NDC, and the
     * camera and depth UV matrices receive v_Scr.
     */
    var scrScaleX = 1f
    /**
     * The Y factor of that scaling, applied the same way as scrScaleX.
     */
    var scrScaleY = 1f
    /** Show the real camera outside the play area and in front of very close obstacles. */
    var passthrough = true
    /** Replace the camera view with black. */
    var cameraBlack = false
}
