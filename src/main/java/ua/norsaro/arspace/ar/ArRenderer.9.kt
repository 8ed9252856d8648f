package ua.norsaro.arspace.ar

import android.opengl.GLSurfaceView
import android.opengl.Matrix
import com.google.ar.core.Anchor
import com.google.ar.core.Camera
import com.google.ar.core.DepthPoint
import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import com.google.ar.core.Point
import com.google.ar.core.Pose
import com.google.ar.core.Session
import ua.norsaro.arspace.ar.gl.GpuLines
import ua.norsaro.arspace.ar.gl.GpuPoints
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class ArRenderer(
    private val ctl: ArController,
    private val fusion: GeoFusion,
) : GLSurfaceView.Renderer {

    // ── view size
    private var viewW = 1
    private var viewH = 1

    // ── camera pose / per-frame state
    private var camX = 0f; private var camY = 0f; private var camZ = 0f
    // Offset from the world yaw to the geographic heading, in degrees.
    private var headingOffset = 0f
    // Camera forward direction.
    private val fwd = FloatArray(3)
    // Inverse view-projection for touch → ray.
    private val invVp = FloatArray(16)

    private var mode: ArMode = ArMode.EXPLORE
    private var selectedId: Long? = null
    private val objects = ArrayList<PlacedObj>()
    private var nextId = 0L
    // Bumped whenever the object set changes.
    private var objVersion = 0

    // ── drawing mode
    private var drawTool = DrawTool.AIR
    private val drafts = ArrayList<Draft>()
    private var cur: Draft? = null
    private var drawColor: Int = 0xFFFFFFFF.toInt()
    private var drawWidth = 0.02f
    private lateinit var drawBrush: Brush
    // Distance from the camera used for air strokes and air stamps.
    private var airDist = 1.5f
    // Last surface hit distance, used when a touch finds no surface.
    private var surfaceDist = 1.5f

    // ── touch → ray for anchor placement
    private fun screenRay(x: Float, y: Float): FloatArray {
        // Map the touch to normalized device coordinates, flipping Y because screen Y grows
        // downward: x=0 gives -1 and x=viewW gives 1.
        val nx = 2f * x / viewW - 1f
        val ny = 1f - 2f * y / viewH
        val n = FloatArray(4); val f = FloatArray(4)
        // Unproject the same pixel on the near plane (z=-1) and the far plane (z=1). Dividing by w
        // below finishes the perspective divide, and far minus near is the ray direction.
        Matrix.multiplyMV(n, 0, invVp, 0, floatArrayOf(nx, ny, -1f, 1f), 0)
        Matrix.multiplyMV(f, 0, invVp, 0, floatArrayOf(nx, ny, 1f, 1f), 0)
        return DrawMath.normalize(floatArrayOf(
            f[0] / f[3] - n[0] / n[3], f[1] / f[3] - n[1] / n[3], f[2] / f[3] - n[2] / n[3]))
    }

    /** A discovered surface hit for a screen point: a real Plane, a Point with a
     *  true surface normal, or a point in a live Depth map. Returns null if none. */
    private fun surfaceHit(frame: Frame, x: Float, y: Float): HitResult? {
        for (h in frame.hitTest(x, y)) {
            val t = h.trackable
            // A Point counts only with an estimated surface normal, because callers treat
            // hitPose's Y axis as that normal.
            val ok = when (t) {
                is Plane -> t.isPoseInPolygon(h.hitPose)
                is DepthPoint -> true
                is Point -> t.orientationMode == Point.OrientationMode.ESTIMATED_SURFACE_NORMAL
                else -> false
            }
            if (ok) return h
        }
        return null
    }

    /** Where a draw touch lands: a discovered surface (so the line lies IN the
     *  wall/plane — a Plane, a surface Point, or a depth Point), else hovering in
     *  the air along the ray. */
    private fun drawTarget(frame: Frame, x: Float, y: Float): FloatArray {
        val r = screenRay(x, y)
        if (drawTool == DrawTool.SURFACE) {
            val hit = surfaceHit(frame, x, y)
            if (hit != null) {
                val p = hit.hitPose
                val o = p.yAxis      // marker Y = surface normal
                val dx = p.tx() - camX; val dy = p.ty() - camY; val dz = p.tz() - camZ
                // Clamped to 0.2–8 m so a later miss places the sample at a plausible depth.
                surfaceDist = sqrt(dx * dx + dy * dy + dz * dz).coerceIn(0.2f, 8f)
                return floatArrayOf(
                    p.tx() + o[0] * 0.006f, p.ty() + o[1] * 0.006f, p.tz() + o[2] * 0.006f)   // lift off
            }
            // No surface under the finger, so reuse the last surface distance along the ray.
            return floatArrayOf(camX + r[0] * surfaceDist, camY + r[1] * surfaceDist, camZ + r[2] * surfaceDist)
        }
        return floatArrayOf(camX + r[0] * airDist, camY + r[1] * airDist, camZ + r[2] * airDist)
    }

    /** Add a draw sample through a smoother (baseline anti-shake). */
    private fun addSmoothedPoint(d: Draft, x: Float, y: Float, z: Float) {
        d.rx = x; d.ry = y; d.rz = z
        // The first sample is placed exactly; smoothing starts from the second.
        if (!d.sHas) {
            d.sHas = true; d.sx = x; d.sy = y; d.sz = z
            addDraftPoint(d, x, y, z); return
        }
        val dx = x - d.sx; val dy = y - d.sy; val dz = z - d.sz
        val dist = sqrt(dx * dx + dy * dy + dz * dz)
        // Adaptive: small moves are smoothed heavily, large moves follow the finger more closely.
        val a = (dist / (d.width * 3f + 0.01f)).coerceIn(0.18f, 0.85f)
        d.sx += dx * a; d.sy += dy * a; d.sz += dz * a
        addDraftPoint(d, d.sx, d.sy, d.sz)
    }

    /** When a segment ends, land the smoothed pen on the last raw finger
     *  position if it lags only slightly behind. */
    private fun finishSmoothed(d: Draft) {
        if (!d.sHas) return
        val dx = d.rx - d.sx; val dy = d.ry - d.sy; val dz = d.rz - d.sz
        // For width 0.02 the pen snaps to the finger only when it lags less than 0.14 m.
        if (sqrt(dx * dx + dy * dy + dz * dz) < d.width * 6f + 0.02f) addDraftPoint(d, d.rx, d.ry, d.rz)
    }

    /** Append a draft sample to its control points and emitter (sparse). */
    private fun addDraftPoint(d: Draft, x: Float, y: Float, z: Float) {
        if (!d.has) {
            d.has = true; d.lx = x; d.ly = y; d.lz = z
            d.ctrl.add(x, y, z); d.emitter.add(x, y, z); return
        }
        val dx = x - d.lx; val dy = y - d.ly; val dz = z - d.lz
        val dist = sqrt(dx * dx + dy * dy + dz * dz)
        // Sparse control points: only record where the hand/finger actually moved.
        val minStep = d.width * 0.2f
        // The last point is not updated on a skip, so slow motion adds up until it passes the
        // step. For width 0.02 the step is 4 mm.
        if (dist < minStep) return           // barely moved
        // Past this cap, further samples of the stroke are dropped without notice.
        if (d.ctrl.size > 9000) return       // cap on control points per stroke
        d.emitter.add(x, y, z); d.ctrl.add(x, y, z)
        d.lx = x; d.ly = y; d.lz = z
    }

    /** Stamp a shape on a surface (or in the air) just in front of the user. */
    private fun stamp(
        frame: Frame, camera: Camera, shape: List<FloatArray>, size: Float, onSurface: Boolean,
    ) {
        val zc = camera.displayOrientedPose.zAxis
        // The camera looks down its -Z axis, so forward is the negated Z axis.
        val f = DrawMath.normalize(floatArrayOf(-zc[0], -zc[1], -zc[2]))
        val hit = if (onSurface) surfaceHit(frame, viewW / 2f, viewH / 2f) else null
        val o: FloatArray
        val v0: FloatArray
        if (hit != null) {
            val p = hit.hitPose
            v0 = DrawMath.normalize(p.yAxis)                     // surface normal
            o = floatArrayOf(p.tx() + v0[0] * 0.008f, p.ty() + v0[1] * 0.008f, p.tz() + v0[2] * 0.008f)
        } else {
            if (onSurface) ctl.emit(
                ArEvent.Message("Поверхню не знайдено — розміщено перед вами"))
            val d = if (onSurface) surfaceDist else airDist
            o = floatArrayOf(camX + f[0] * d, camY + f[1] * d, camZ + f[2] * d)
            // With no surface, the shape faces back toward the camera.
            v0 = floatArrayOf(-f[0], -f[1], -f[2])
        }
        // World up projected onto the shape plane: (0,1,0) minus v0 times v0's Y component.
        var up = floatArrayOf(-v0[0] * v0[1], 1f - v0[1] * v0[1], -v0[2] * v0[1])
        // The projection's length is the sine of the normal's angle from vertical, so below 0.2
        // (about 11.5°) it is too short to use. Camera forward, projected onto the plane, becomes
        // up instead.
        if (sqrt(up[0] * up[0] + up[1] * up[1] + up[2] * up[2]) < 0.2f) {   // normal ≈ vertical
            val d = v0[0] * f[0] + v0[1] * f[1] + v0[2] * f[2]
            up = floatArrayOf(f[0] - v0[0] * d, f[1] - v0[1] * d, f[2] - v0[2] * d)
        }
        val vv = DrawMath.normalize(up)
        // Right axis completing the basis with up and the normal.
        val bu = DrawMath.normalize(DrawMath.cross(vv, v0))
        for (poly in DrawMath.placeShape(shape, size, o, bu, vv)) {
            val d = Draft(drawColor, drawWidth, drawBrush)
            var i = 0
            while (i + 2 < poly.size) { addDraftPoint(d, poly[i], poly[i + 1], poly[i + 2]); i += 3 }
            // Polylines that yielded no points are dropped.
            if (d.has) drafts.add(d)
        }
    }

    // ── object builders ────────────────────────────────────────────────────

    private fun strokeObj(
        kind: ObjKind, anchor: Anchor, title: String, subtitle: String, sets: List<StrokeSetData>,
    ): PlacedObj {
        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE; var minZ = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE; var maxZ = -Float.MAX_VALUE
        var radius = 0f
        for (s in sets) {
            val d = s.data
            var i = 0
            // Reads every sixth float, taking the first three of each group as the position.
            while (i + 2 < d.size) {
                val x = d[i]; val y = d[i + 1]; val z = d[i + 2]
                minX = min(minX, x); maxX = max(maxX, x)
                minY = min(minY, y); maxY = max(maxY, y)
                minZ = min(minZ, z); maxZ = max(maxZ, z)
                // Radius is horizontal only, measured from the anchor origin in the XZ plane.
                radius = max(radius, sqrt(x * x + z * z))
                i += 6
            }
        }
        // With no points the minimum still exceeds the maximum, so fall back to a 10 cm box.
        if (minX > maxX) { minX = -0.05f; maxX = 0.05f; minY = -0.05f; maxY = 0.05f; minZ = -0.05f; maxZ = 0.05f }
        val o = PlacedObj(
            nextId++, kind, anchor, title, subtitle, null, null, null,
            minX, maxX, minY, maxY, minZ, maxZ, radius.coerceAtLeast(0.05f), 0f, 1f, 0f,
        )
        o.strokeSets = sets.map { GpuStroke(it.width, GpuPoints(1).apply { setAll(it.data) }, it.brush) }
        return o
    }

    private fun modelObj(
        kind: ObjKind, anchor: Anchor, title: String, subtitle: String, h: HoloModel,
        scale: Float, yaw: Float,
    ) = PlacedObj(
        nextId++, kind, anchor, title, subtitle, null,
        GpuPoints(1).apply { setAll(h.points) }, GpuLines(h.lines),
        h.minX, h.maxX, 0f, h.maxY, h.minZ, h.maxZ, h.radius,
        0.009f, scale, yaw,
    ).also { it.holo = 0f; it.holoTarget = 0f; it.holoAuto = false }

    // ── drawing save ───────────────────────────────────────────────────────

    private fun finishDraw(session: Session, time: Float) {
        val d = drafts.filter { it.has }
        drafts.clear(); cur = null; mode = ArMode.EXPLORE
        // The mode is still pushed so the UI leaves draw mode even with nothing to save.
        if (d.isEmpty()) { pushModeState(); return }
        // Centre everything on the centroid of the control points.
        val ctrls = d.map { it.ctrl.toArray() }
        var sx = 0.0; var sy = 0.0; var sz = 0.0; var n = 0
        // Every kept draft has at least one control point, so n is never zero here. Double sums
        // limit rounding over thousands of points.
        for (c in ctrls) { var i = 0; while (i + 2 < c.size) { sx += c[i]; sy += c[i + 1]; sz += c[i + 2]; n++; i += 3 } }
        val cx = (sx / n).toFloat(); val cy = (sy / n).toFloat(); val cz = (sz / n).toFloat()
        // The anchor pose has no rotation, so subtracting the centroid below makes the points
        // anchor-local.
        val anchor = session.createAnchor(Pose.makeTranslation(cx, cy, cz))
        val shifted = d.mapIndexed { i, dd ->
            val c = ctrls[i]
            var k = 0
            while (k + 2 < c.size) { c[k] -= cx; c[k + 1] -= cy; c[k + 2] -= cz; k += 3 }
            Stroke(dd.color, dd.width, c, dd.brush)
        }
        val obj = strokeObj(ObjKind.DRAWING, anchor, "Мій малюнок", "${shifted.size} штрихів", DrawMath.toSets(shifted))
        obj.drawing = ArDrawing(shifted)
        obj.autoRefine = true
        obj.spawnT = time
        objects.add(obj); selectedId = obj.id; objVersion++; pushModeState()
        ctl.emit(ArEvent.Placed(obj.id, obj.kind, obj.title))
        // Autosave first, then publish.
        emitShare(obj, SharePurpose.AUTOSAVE); emitShare(obj)
    }

    // ── sharing: bearing and distance from the camera, the drawing and cloud
    // in world form, and the object's geo position.
    private fun emitShare(o: PlacedObj, purpose: SharePurpose = SharePurpose.PUBLISH) {
        val p = o.anchor.pose
        val dx = p.tx() - camX; val dz = p.tz() - camZ
        val distHoriz = sqrt(dx * dx + dz * dz).toDouble()
        // Bearing is measured from -Z turning toward +X: dx=1, dz=0 gives 90°, and dz=-1 gives 0°.
        val worldBearing = atan2(dx.toDouble(), -dz.toDouble())
        val bearingDeg = Math.toDegrees(worldBearing) + headingOffset
        // Kotlin's % keeps the dividend's sign, so adding 360 again maps -30 to 330.
        val bearing = ((bearingDeg % 360.0) + 360.0) % 360.0

        val offRad = Math.toRadians(headingOffset.toDouble())
        val d = o.drawing
        val worldDrawing = d?.let {
            ArDrawing(it.strokes.map { s ->
                // Bake the object's scale, its yaw and the heading offset into
                // the saved points.
                val sc = s.pts.copyOf().also { a ->
                    for (i in a.indices) a[i] *= o.scale
                }
                // Scale is applied before rotation, and the object's yaw is undone before the
                // heading offset is applied.
                val yawed = DrawMath.rotateY(sc, -o.yaw)           // object-local → world facing
                Stroke(s.color, s.width * o.scale, DrawMath.rotateY(yawed, offRad.toFloat()), s.brush)
            })
        }

        // Cloud objects publish their decimated points so the shared client
        // renders the same cloud.
        val shaped = (o.kind == ObjKind.SCAN || o.kind == ObjKind.CLOUD)
        val cloud = if (!shaped) null else o.points?.let {
            CloudData.fromGpu(it.data, it.count, 8000, o.pointSize,
                o.cloudSrc ?: "scan", o.anim)
        }

        // The object's yaw in the geographic frame, in degrees (0..360).
        val wyawG = atan2(Math.sin(o.yaw.toDouble()), -cos(o.yaw.toDouble()))
        val geoYawDeg = Math.toDegrees(wyawG) + headingOffset
        val geoYaw = (((geoYawDeg % 360.0) + 360.0) % 360.0).toFloat()

        // A stored geo position is reused unless the object is pinned without a
        // manual position; otherwise the anchor's world position is converted
        // through the fusion once the heading is ready.
        val geo = if (!o.manualGeo && o.pinned) null else o.geo
        val acc = when {
            geo != null && o.manualGeo -> 3.0   // placed manually on the map
            // MAX_VALUE marks "no accuracy known". The stored geo position is still reused, but no
            // accuracy is reported.
            geo != null -> o.savedAcc.takeIf { it < Double.MAX_VALUE }
            // Until the heading is ready there is no accuracy, so no geo position is derived.
            getHeadingReady() -> fusion.accuracyM
            else -> null
        }
        val resolvedGeo = geo ?: if (acc != null) {
            // Only horizontal X and Z feed the conversion; height is sent separately as the offset
            // from the camera.
            val g = GeoFusion.worldToEnu(p.tx(), p.tz(), headingOffset)
            val gp = fusion.toGeo(g[0], g[1])
            gp
        } else null
        // Store a freshly computed fix on the object.
        if (geo == null && resolvedGeo != null && acc != null) {
            o.geo = resolvedGeo; o.savedAcc = acc
        } else if (geo == null && (
                purpose == SharePurpose.UPDATE ||
                purpose == SharePurpose.EDIT)
        ) {
            // An update or edit found no fix: clear the stored one.
            o.geo = null
            // The sentinel matches the takeIf check when this object is shared next.
            o.savedAcc = Double.MAX_VALUE
        }
        // Updating or editing pins the object; auto-refine stays on unless its
        // geo position was set manually.
        if (purpose == SharePurpose.UPDATE || purpose == SharePurpose.EDIT) {
            o.pinned = true
            o.autoRefine = !o.manualGeo
        }
        ctl.emit(
            ArEvent.ShareInfo(
                o.id, o.kind, bearing, distHoriz, p.ty() - camY, worldDrawing,
                o.modelId, o.scale, geoYaw,
                getHeadingReady(), purpose, o.window,
                cloud, o.postId,
                resolvedGeo?.lat,
                resolvedGeo?.lon,
                acc?.toFloat(),
                o.manualGeo && geo != null,
            )
        )
    }

}
