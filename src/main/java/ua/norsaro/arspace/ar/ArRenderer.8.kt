package ua.norsaro.arspace.ar

import android.opengl.GLSurfaceView
import android.opengl.Matrix
import com.google.ar.core.TrackingState
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import ua.norsaro.arspace.ar.gl.GpuPoints
import ua.norsaro.arspace.ar.gl.LineRenderer
import ua.norsaro.arspace.ar.gl.Occlusion
import ua.norsaro.arspace.ar.gl.PointRenderer
import ua.norsaro.arspace.ar.gl.PointStyle

class ArRenderer(private val ctl: ArController) : GLSurfaceView.Renderer {

    private val pointR = PointRenderer()
    private val lineR = LineRenderer()
    private val occ = Occlusion()

    /**
     * Sizes start at 1 so the divisions in pick never divide by zero.
     */
    private var viewW = 1; private var viewH = 1
    private val proj = FloatArray(16)
    private val view = FloatArray(16)
    private val vp = FloatArray(16)
    private val invVp = FloatArray(16)
    private val model = FloatArray(16)
    private val model2 = FloatArray(16)
    private val invModel = FloatArray(16)
    private val mvp = FloatArray(16)
    private val identity = FloatArray(16).also { Matrix.setIdentityM(it, 0) }

    private val objects = ArrayList<PlacedObj>()

    /**
     * There are 33 points for 32 segments, so the last point repeats the first and closes the
     * ring. The ring lies in the XZ plane for the scale on x and z.
     */
    private val unitCircle: FloatArray = FloatArray(33 * 3).also { c ->
        for (i in 0..32) {
            val a = 2f * PI.toFloat() * i / 32
            c[i * 3] = cos(a); c[i * 3 + 1] = 0f; c[i * 3 + 2] = sin(a)
        }
    }

    private val style = PointStyle()

    // ── draft strokes ──
    private class Draft(val gpu: GpuPoints, val brush: Brush, val width: Float)
    private val drafts = ArrayList<Draft>()
    private var drawBrush: Brush? = null
    private var lastT: Float = 0f

    private var gen = 0
    private val eqDots = GpuPoints()

    // screen position written by project()
    private var projX = 0f
    private var projY = 0f
    private var selectedId: Long? = null

    private var darkMode = false
    private val posTmp = FloatArray(3)

    private fun modelMatrix(o: PlacedObj, out: FloatArray) {
        if (!anchorPos(o, posTmp)) { posTmp[0] = o.px; posTmp[1] = o.py; posTmp[2] = o.pz }
        Matrix.setIdentityM(out, 0)
        Matrix.translateM(out, 0, posTmp[0] + o.glideX, posTmp[1], posTmp[2] + o.glideZ)
        Matrix.rotateM(out, 0, Math.toDegrees(o.yaw.toDouble()).toFloat(), 0f, 1f, 0f)
        if (o.anim == Anim.NONE) {
            Matrix.scaleM(out, 0, o.scale, o.scale, o.scale); return
        }
        // Offsetting time by id % 7 keeps objects with the same animation out of step.
        val t = lastT + (o.id % 7) * 1.37f
        val s = o.scale
        var ox = 0f; var oy = 0f; var oz = 0f; var yaw = 0f
        var sx = 1f; var sy = 1f; var sz = 1f
        when (o.anim) {
            // The phase runs from 0 to 1, and 4·ph·(1−ph) peaks at 1 when ph is 0.5, giving a jump
            // height of 0.16·s. Near take-off and landing the shape squashes to sy 0.9 and sx, sz
            // 1.05.
            Anim.JUMP -> { val ph = (t * 1.3f) % 1f
                oy = s * 0.16f * 4f * ph * (1f - ph)
                val sq = if (ph < 0.1f || ph > 0.92f) 0.1f else 0f
                sy = 1f - sq; sx = 1f + sq * 0.5f; sz = sx }
            Anim.HOVER -> { oy = s * 0.04f * sin(t * 1.6f) }
            Anim.SPIN -> { yaw = t * 0.6f }
            Anim.FLUTTER -> { val a = t * 0.55f
                ox = s * 0.35f * sin(a); oz = s * 0.25f * sin(a * 1.3f + 1f)
                oy = s * (0.12f + 0.08f * sin(t * 2.1f))
                // Heading follows the path's tangent. It is the derivative of (0.35 sin a, 0.25
                // sin(1.3a+1)), where 0.25 * 1.3 = 0.325.
                yaw = atan2(cos(a) * 0.35f, cos(a * 1.3f + 1f) * 0.325f)
                sx = 0.35f + 0.65f * kotlin.math.abs(cos(t * 11f)) }
            Anim.SWIM -> { val a = t * 0.7f
                ox = s * 0.45f * cos(a); oz = s * 0.45f * sin(a)
                oy = s * 0.04f * sin(t * 2f)
                yaw = -a + 0.15f * sin(t * 9f) }
            Anim.UFO -> { oy = s * 0.06f * sin(t * 1.3f); yaw = t * 1.2f }
            Anim.SWARM -> { yaw = t * 0.25f; oy = s * 0.05f * sin(t * 0.8f) }
            Anim.FLY -> { val a = t * 0.45f
                ox = s * 0.9f * cos(a); oz = s * 0.9f * sin(a)
                oy = s * (0.35f + 0.1f * sin(t * 0.9f))
                yaw = -a
                sx = 0.7f + 0.3f * kotlin.math.abs(sin(t * 7f)) }
            Anim.PADDLE -> { val a = t * 0.35f
                ox = s * 0.3f * cos(a); oz = s * 0.3f * sin(a)
                oy = s * 0.012f * sin(t * 3f); yaw = -a }
            Anim.PULSE -> { oy = s * 0.08f * sin(t * 0.6f)
                val k = 1f + 0.12f * sin(t * 2.4f)
                sy = k; sx = 1f - 0.08f * sin(t * 2.4f); sz = sx }
            Anim.BREATHE -> { val k = 1f + 0.03f * sin(t * 2f)
                sy = k; sx = 1f - 0.015f * sin(t * 2f); sz = sx }
            Anim.NONE -> {}
        }
        // Offsets are applied after the yaw rotation, so they move in the object's own turned
        // frame. They are multiplied by s so they grow with the object.
        Matrix.translateM(out, 0, ox, oy, oz)
        if (yaw != 0f) Matrix.rotateM(out, 0, Math.toDegrees(yaw.toDouble()).toFloat(), 0f, 1f, 0f)
        Matrix.scaleM(out, 0, s * sx, s * sy, s * sz)
    }

    // Ray cast (page coords) -> nearest placed object in front of camera.
    private fun pick(x: Float, y: Float): Long? {
        // Page coordinates become normalised device coordinates. y is flipped because page y grows
        // downward.
        val nx = 2f * x / viewW - 1f; val ny = 1f - 2f * y / viewH
        val nearH = FloatArray(4); val farH = FloatArray(4)
        Matrix.multiplyMV(nearH, 0, invVp, 0, floatArrayOf(nx, ny, -1f, 1f), 0)
        Matrix.multiplyMV(farH, 0, invVp, 0, floatArrayOf(nx, ny, 1f, 1f), 0)
        val ox = nearH[0] / nearH[3]; val oy = nearH[1] / nearH[3]; val oz = nearH[2] / nearH[3]
        var dx = farH[0] / farH[3] - ox; var dy = farH[1] / farH[3] - oy; var dz = farH[2] / farH[3] - oz
        // The direction is normalised so t is a world distance and matches the tag distance below.
        val dl = sqrt(dx * dx + dy * dy + dz * dz); dx /= dl; dy /= dl; dz /= dl

        var best: Long? = null; var bestT = Float.MAX_VALUE
        val roN = FloatArray(4); val rdN = FloatArray(4)
        for (o in objects) {
            if (o.anchor.trackingState != TrackingState.TRACKING || o.hideK > 0.5f) continue
            if (o.kind == ObjKind.TAG) { // tags are hit by tap proximity
                val p = o.anchor.pose
                if (project(p.tx(), p.ty(), p.tz())) {
                    val d = Math.hypot((projX - x).toDouble(), (projY - y).toDouble()).toFloat()
                    // Tags count as hit within 70 px of the tap. Ties are ranked by distance from
                    // the ray origin.
                    if (d < 70f) { val t = Math.hypot(Math.hypot((p.tx() - ox).toDouble(),
                        (p.ty() - oy).toDouble()), (p.tz() - oz).toDouble()).toFloat()
                        if (t < bestT) { bestT = t; best = o.id } }
                }
                continue
            }
            modelMatrix(o, model2)
            if (!Matrix.invertM(invModel, 0, model2, 0)) continue
            // The ray is moved into model space: w=1 carries the origin through translation, w=0
            // keeps the direction free of it. Because the mapping is linear, t along the
            // model-space ray equals t along the world ray, so box hits and tag hits compare in
            // the same units.
            Matrix.multiplyMV(roN, 0, invModel, 0, floatArrayOf(ox, oy, oz, 1f), 0)
            Matrix.multiplyMV(rdN, 0, invModel, 0, floatArrayOf(dx, dy, dz, 0f), 0)
            // Each box is padded by 10% of its extent plus 0.02 on every side so thin objects stay
            // tappable. An extent of 1.0 gets 0.12 per side.
            val px = (o.maxX - o.minX) * 0.1f + 0.02f
            val py = (o.maxY - o.minY) * 0.1f + 0.02f
            val pz = (o.maxZ - o.minZ) * 0.1f + 0.02f
            val t = rayAabb(roN, rdN,
                o.minX - px, o.minY - py, o.minZ - pz,
                o.maxX + px, o.maxY + py, o.maxZ + pz)
            if (t != null && t < bestT) { bestT = t; best = o.id }
        }
        return best
    }

    private fun rayAabb(o: FloatArray, d: FloatArray,
                        x0: Float, y0: Float, z0: Float,
                        x1: Float, y1: Float, z1: Float): Float? {
        var tmin = -Float.MAX_VALUE; var tmax = Float.MAX_VALUE
        val mn = floatArrayOf(x0, y0, z0); val mx = floatArrayOf(x1, y1, z1)
        for (i in 0 until 3) {
            // When the ray is parallel to this slab, it hits only if the origin lies between the
            // two planes.
            if (kotlin.math.abs(d[i]) < 1e-8f) {
                if (o[i] < mn[i] || o[i] > mx[i]) return null
            } else {
                var t1 = (mn[i] - o[i]) / d[i]; var t2 = (mx[i] - o[i]) / d[i]
                if (t1 > t2) { val tt = t1; t1 = t2; t2 = tt }
                tmin = max(tmin, t1)
                tmax = min(tmax, t2)
                if (tmin > tmax) return null
            }
        }
        if (tmax < 0f) return null
        // A zero result means the ray origin is already inside the box. A negative tmax means the
        // box lies behind the ray.
        return max(tmin, 0f)
    }

    private fun drawObject(o: PlacedObj, time: Float, dt: Float, ppu: Float) {
        // Without tracking, an object is still drawn in dark mode if it has a stored position.
        if (o.anchor.trackingState != TrackingState.TRACKING && !(darkMode && o.hasPos)) return

        // hideK eases toward its target at a rate of 4 per second. The min(1, …) stops a long
        // frame from overshooting. At dt 0.016 it closes 6.4% of the gap.
        o.hideK += ((if (o.hideTarget) 1f else 0f) - o.hideK) * min(1f, dt * 4f)
        val vis = 1f - o.hideK
        if (vis < 0.03f) return

        val strokes = o.strokeSets
        if (strokes != null) {
            // brush-stroke object
            modelMatrix(o, model)
            // The fade has a floor of 0.05 and reaches 1 after 1.2 s.
            val fadeIn = ((time - o.spawnT) / 1.2f).coerceIn(0.05f, 1f)
            for (st in strokes) {
                drawBrush(st.gpu, st.width, st.brush, model, time, ppu,
                    o.scale, fadeIn * vis, occ.enabled)
            }
            drawSelection(o, time)
            return
        }
        if (o.window != null) {
            if (o.id == ctl.eqObjectId) drawEq(o, time, ppu)
            drawSelection(o, time)
            return
        }
        val pts = o.points ?: return

        modelMatrix(o, model)
        val tAuto = ((time - o.spawnT) / 2.4f).coerceIn(0f, 1f)
        // A negative timelineProgress means no timeline is set. Otherwise it can only hold
        // progress below the automatic ramp.
        val progress = if (o.timelineProgress >= 0f) min(o.timelineProgress, tAuto) else tAuto

        // Scans drop their holo look on their own once the 2.4 s build-in ends.
        if (o.holoAuto && o.kind == ObjKind.SCAN && tAuto >= 1f) o.holoTarget = 0f
        o.holo += (o.holoTarget - o.holo) * min(1f, dt * 2.5f)

        val opacity = o.timelineOpacity * vis
        style.holo = o.holo
        style.progress = progress
        style.opacity = opacity
        style.worldSize = o.pointSize
        style.scanGlow = if (o.kind == ObjKind.HISTORIC) 1f else o.holo
        style.minY = o.minY; style.maxY = o.maxY
        style.additive = o.holo > 0.5f
        style.occlude = occ.enabled

        pointR.draw(pts, model, view, proj, style, time, ppu, o.scale, gen)
        // style is shared by every draw, so occlusion is switched off again before later draws.
        style.occlude = false

        // line overlay
        o.lines?.let { li ->
            Matrix.multiplyMM(mvp, 0, vp, 0, model, 0)
            if (o.kind == ObjKind.MODEL || o.kind == ObjKind.POST) {
                // models and posts use their own line color
                val c = DrawMath.rgb(o.lineColor)
                lineR.draw(li, mvp, c[0], c[1], c[2],
                    opacity * 0.5f, progress, o.minY, o.maxY, gen, 2f, occ.enabled)
            } else {
                lineR.draw(li, mvp, 0.35f, 0.75f, 1f, opacity * 0.45f,
                    progress, o.minY, o.maxY, gen, 2f, occ.enabled)
            }
        }
        drawSelection(o, time)
    }

    private fun drawSelection(o: PlacedObj, time: Float) {
        if (o.id != selectedId) return
        // Unlike modelMatrix, the ring has no stored-position fallback.
        if (!anchorPos(o, posTmp)) return
        val r = max(o.radius * o.scale * 1.15f, 0.08f)
        Matrix.setIdentityM(model2, 0)
        Matrix.translateM(model2, 0, posTmp[0] + o.glideX, posTmp[1] + 0.004f, posTmp[2] + o.glideZ)
        Matrix.scaleM(model2, 0, r, 1f, r)
        Matrix.multiplyMM(mvp, 0, vp, 0, model2, 0)
        // Alpha pulses between 0.2 and 0.9.
        val a = 0.55f + 0.35f * sin(time * 4f)
        lineR.drawDynamic(unitCircle, unitCircle.size / 3, mvp,
            0.36f, 0.85f, 1f, a, true, 3f)
    }

    // Render a brush stream at a given (model) matrix, model-scale, opacity.
    private fun drawBrush(gpu: GpuPoints, w: Float, b: Brush, m: FloatArray,
                          time: Float, ppu: Float, scale: Float, fade: Float,
                          occlude: Boolean = false) {
        // These shared style fields are reset because earlier object draws leave their own values.
        style.holo = 0f; style.progress = 1f; style.scanGlow = 0f
        style.minY = 0f; style.maxY = 1f; style.additive = true
        when (b) {
            // A wide faint halo is drawn first, then a narrow bright core on top.
            Brush.NEON, Brush.DASH -> {
                drawBrushPass(fade, occlude, gpu, m, time, ppu, scale, w * 2.6f, 0.22f)
                drawBrushPass(fade, occlude, gpu, m, time, ppu, scale, w, 0.95f)
            }
            Brush.GLOW -> {
                drawBrushPass(fade, occlude, gpu, m, time, ppu, scale, w * 4.5f, 0.2f)
                drawBrushPass(fade, occlude, gpu, m, time, ppu, scale, w * 2.0f, 0.4f)
                drawBrushPass(fade, occlude, gpu, m, time, ppu, scale, w * 0.8f, 1.0f)
            }
            Brush.MARKER -> drawBrushPass(fade, occlude, gpu, m, time, ppu, scale, w * 1.05f, 1.0f, additive = false)
            Brush.DOTS -> {
                drawBrushPass(fade, occlude, gpu, m, time, ppu, scale, w * 2.4f, 0.25f)
                drawBrushPass(fade, occlude, gpu, m, time, ppu, scale, w * 1.2f, 1.0f)
            }
            Brush.SPRAY -> {
                drawBrushPass(fade, occlude, gpu, m, time, ppu, scale, w * 1.2f, 0.12f)
                drawBrushPass(fade, occlude, gpu, m, time, ppu, scale, w * 0.45f, 0.85f)
            }
        }
        // Shared flags are restored to the defaults the other draws expect.
        style.additive = true
        style.occlude = false
    }

    private fun drawBrushPass(fade: Float, occlude: Boolean, gpu: GpuPoints, m: FloatArray, time: Float, ppu: Float, scale: Float, size: Float, opacity: Float, additive: Boolean = true) {
        style.worldSize = size; style.opacity = opacity * fade
        style.additive = additive
        style.occlude = occlude
        pointR.draw(gpu, m, view, proj, style, time, ppu, scale, gen)
    }

    private fun drawDrafts(time: Float, ppu: Float) {
        // Drafts are already in world coordinates, so they use the identity matrix and scale 1.
        for (d in drafts) drawBrush(d.gpu, d.width, d.brush, identity, time, ppu, 1f, 1f)
    }

    private fun drawEq(o: PlacedObj, time: Float, ppu: Float) {
        val lv = ctl.eqLevels ?: return
        val w = o.window ?: return
        if (!anchorPos(o, posTmp)) return
        val px = posTmp[0]; val py = posTmp[1]; val pz = posTmp[2]
        // At most 32 bars are drawn. Empty levels draw nothing.
        val bars = lv.size.coerceAtMost(32); if (bars == 0) return
        eqDots.clear()
        val r = max(w.w * 0.55f, 0.3f) * o.scale
        // The bars stand 0.12 below the window's scaled bottom edge.
        val baseY = py - w.h * 0.5f * o.scale - 0.12f
        for (i in 0 until bars) {
            // Bars are spaced evenly around the ring, starting at the object's yaw.
            val a = o.yaw + i.toFloat() / bars * (2f * PI.toFloat())
            val x = o.glideX + px + r * sin(a); val z = o.glideZ + pz + r * cos(a)
            val hgt = 0.04f + 0.7f * lv[i].coerceIn(0f, 1f) * o.scale
            val c = DrawMath.hsv(i.toFloat() / bars)
            // There is about one dot every 0.02, with 2 to 40 segments and n+1 dots. A height of
            // 0.3 gives n=15, which is 16 dots.
            val n = (hgt / 0.02f).toInt().coerceIn(2, 40)
            for (k in 0..n) eqDots.add(x, baseY + hgt * k / n, z, c[0], c[1], c[2])
        }
        style.holo = 0f; style.progress = 1f; style.scanGlow = 0f
        style.minY = 0f; style.maxY = 1f; style.additive = true
        style.worldSize = 0.05f; style.opacity = 0.25f
        // A faint wide pass is drawn, then a small opaque pass over the same dots.
        pointR.draw(eqDots, identity, view, proj, style, time, ppu, 1f, gen)
        style.worldSize = 0.022f; style.opacity = 1f
        pointR.draw(eqDots, identity, view, proj, style, time, ppu, 1f, gen)
    }

}
