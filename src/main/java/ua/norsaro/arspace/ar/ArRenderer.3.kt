package ua.norsaro.arspace.ar

import android.opengl.GLSurfaceView
import android.opengl.Matrix
import com.google.ar.core.Camera
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import com.google.ar.core.Plane
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import kotlin.math.abs
import ua.norsaro.arspace.ar.gl.BackgroundRenderer
import ua.norsaro.arspace.ar.gl.DepthTexture
import ua.norsaro.arspace.ar.gl.EffectsRenderer
import ua.norsaro.arspace.ar.gl.Occlusion
import ua.norsaro.arspace.ar.gl.PointRenderer
import ua.norsaro.arspace.ar.gl.PointStyle
import ua.norsaro.arspace.ar.gl.PortalRenderer
import ua.norsaro.arspace.ar.gl.Repaint
import ua.norsaro.arspace.ar.gl.VrTheme
import ua.norsaro.arspace.ar.gl.VrWorld
import ua.norsaro.arspace.scan.Affine
import ua.norsaro.arspace.scan.ScanAccumulator
import ua.norsaro.arspace.scan.ScanVolume

class ArRenderer(
    private val ctl: ArController,
) : GLSurfaceView.Renderer {
    private lateinit var mode: ArMode

    private val bg = BackgroundRenderer()

    private val vrWorld = VrWorld()

    private val fx = EffectsRenderer()

    private val repaint = Repaint()

    private val portalR = PortalRenderer()

    private var viewW = 0

    private var viewH = 0
    private val camUv = FloatArray(4)
    private val fwd = FloatArray(3)
    private val vrWalls = ArrayList<WallSeg>()
    private val vrBoxes = ArrayList<FurnitureBox>()

    private val rayA = FloatArray(4)

    private val rayB = FloatArray(4)

    private val rayN = FloatArray(4)

    private val pointR = PointRenderer()

    private val depthTex = DepthTexture()

    private val occ = Occlusion()

    private val proj = FloatArray(16)

    private val view = FloatArray(16)

    private val invVp = FloatArray(16)

    private val identity = FloatArray(16).also { Matrix.setIdentityM(it, 0) }

    private val objects = ArrayList<PlacedObj>()

    private var volume: ScanVolume? = null
    private val acc = ScanAccumulator(voxel = 0.04f)

    private val style = PointStyle()
    private var gen = 0

    private var floorY: Float? = null

    private var depth: DepthSampler? = null

    private var viewToTex: Affine? = null

    private var frameNo = 0L

    private var lastHazard: Hazard? = null

    private fun drawEye(
        frame: Frame, camera: Camera, time: Float, dt: Float,
        vr: VrTheme?, paint: VrTheme?, guard: Occlusion, crop: Boolean,
        ex: Float, ey: Float, ez: Float, glasses: GlassesEye?,
    ) {
        // Per-draw clip scale: the glasses' region, half the width when
        // cropped, or the full frame.
        val sx = glasses?.sx ?: if (crop) 0.5f else 1.0f
        val sy = glasses?.sy ?: 1f
        vrWorld.scrScaleX = sx; vrWorld.scrScaleY = sy
        // Optical passthrough — see the real world, don't draw the camera image.
        vrWorld.cameraBlack = glasses?.seeThrough == true
        repaint.scrScaleX = sx
        portalR.scrScaleX = sx; portalR.scrScaleY = sy
        // Portals get the camera feed, except with optical-passthrough
        // glasses, which have no camera image to show.
        val camTex = if (glasses != null && glasses.seeThrough) 0 else bg.textureId
        val vrCam = bg.textureId
        val fwd = this.fwd
        val z = camera.pose.zAxis
        // The forward direction is the negated z axis of the camera pose.
        fwd[0] = -z[0]; fwd[1] = -z[1]; fwd[2] = -z[2]
        if (vr != null) {
            vrWorld.draw(
                invVp, ex, ey, ez, fwd, vrFloor, time, vr, guard,
                vrCam, camUv,
            )
        } else if (glasses != null) {
            // Optical passthrough — the wearer sees the real world through the
            // lenses, so the camera frame is not drawn as an opaque image.
            // The AR layers below still render.
            if (!glasses.seeThrough) bg.drawRegion(frame, sx, sy)
        } else {
            bg.draw(frame, crop = crop)
            if (paint != null) {
                repaint.draw(invVp, ex, ey, ez, fwd, time, paint, occ,
                    depthTex.width, depthTex.height, bg.textureId)
            }
        }

        // This is pixels per world unit at unit depth. proj[5] = 2 with a height of 1000 px gives
        // 1000.
        val ppu = proj[5] * (glasses?.heightPx ?: viewH) / 2f
        if (mode == ArMode.PLACING || mode == ArMode.SCAN_SETUP) drawPlanes(time, ppu)
        drawPortals(time, vr, ex, ey, ez, camTex)
        drawAvatars(time, ex, ez)
        for (o in objects) {
            if (o.kind != ObjKind.TAG) drawObject(o, time, dt, ppu)
        }
        drawNav(camera, time, ppu)
        if (mode == ArMode.DRAW) drawDrafts(time, ppu)

        if (mode == ArMode.SCAN_SETUP || mode == ArMode.SCANNING || mode == ArMode.SCAN_REVIEW) drawVolume(time, ppu)
        if (mode == ArMode.SCANNING || mode == ArMode.SCAN_REVIEW) {
            volume?.let { vol ->
                // Live accumulated points in world space (identity model matrix).
                style.holo = 0f; style.progress = 1f; style.opacity = 1f
                // With the 0.04 m voxel, points are drawn 0.072 m wide.
                style.worldSize = acc.voxel * 1.8f
                style.scanGlow = if (mode == ArMode.SCANNING) 0.7f else 0.3f
                // Clip to the height of the scan volume.
                style.minY = vol.y; style.maxY = vol.y + vol.h
                style.additive = false // opaque blending
                pointR.draw(acc.live, identity, view, proj, style, time, ppu, 1f, gen)
            }
        }
        ctl.effect?.let { fx.scrScaleX = sx; fx.draw(invVp, ex, ey, ez, time, it) }
    }


    private fun unsupportedFallback() {
        // The theme is nulled after the message, so each message is emitted at most once per
        // request.
        if (ctl.vrTheme != null && !vrWorld.ready) {
            ctl.vrTheme = null
            ctl.emit(ArEvent.Message("Віртуальні світи не підтримує відеокарта цього телефона — лишаємо камеру"))
        }
        if (ctl.repaintTheme != null && !repaint.ready) {
            ctl.repaintTheme = null
            ctl.emit(ArEvent.Message("Перефарбовування не підтримує відеокарта цього телефона"))
        }
        if (ctl.effect != null && !fx.ready) {
            ctl.fxFailed = true; ctl.effect = null
            ctl.emit(ArEvent.Message("Ефекти не підтримує відеокарта цього телефона"))
        }
    }

    // ---------- VR safety (nearby obstacles, warnings only) ----------
    private var camX = 0f; private var camY = 0f; private var camZ = 0f
    private var boundX = 0f; private var boundZ = 0f; private var boundSet = false
    private var vrFloor = 0f

    private var boundTick = 0

    private var hazardAt = 0f

    private fun updateVrSafety(session: Session, frame: Frame, camera: Camera, time: Float) {
        val cfg = ctl.vrSafety
        val vrOn = ctl.vrTheme != null
        // (re)define the configured safe-boundary, once (or when explicitly redrawn)
        if (cfg.boundaryR > 0f && vrOn) {
            // The boundary is centred on the current camera position. It is re-anchored only when
            // ctl.boundaryTick changes.
            if (!boundSet || boundTick != ctl.boundaryTick) {
                boundX = camX; boundZ = camZ; boundSet = true; boundTick = ctl.boundaryTick
            }
        } else boundSet = false

        vrWorld.warnM = cfg.warnM; vrWorld.passM = cfg.passM
        vrWorld.passthrough = cfg.passthrough; vrWorld.density = cfg.density
        vrWorld.bound[0] = boundX; vrWorld.bound[1] = boundZ
        // A radius of 0 is passed while no boundary is set.
        vrWorld.bound[2] = if (boundSet) cfg.boundaryR else 0f

        if (!vrOn) {
            // The hazard is cleared only once after VR turns off, so no repeated state updates
            // follow.
            if (lastHazard != null) { lastHazard = null; ctl.update { it.copy(safetyHazard = null) } }
            return
        }
        // Planes are harvested every 15th frame and hazards checked every 4th frame. Frame 0 does
        // both.
        if (frameNo % 15 == 0L) collectScene(session)
        if (frameNo % 4 != 0L) return

        // When vrFloor is NaN, the floor is assumed to be 1.4 m below the camera.
        val floor = if (vrFloor.isNaN()) camY - 1.4f else vrFloor
        val cam = camera
        // nearest real near-surface hit (occlusion depth), ground-excluded
        val depthNear = nearestDepthObstacle(frame, cam, floor)
        val h = VrSafety.nearest(
            camX, camZ, cfg, depthNear,
            if (cfg.sceneObjects) vrWalls else emptyList(),
            if (cfg.sceneObjects) vrBoxes else emptyList(),
            boundX, boundZ
        )
        val prev = lastHazard
        // A change in presence, kind or side, or a distance shift over 8 cm, counts as new.
        // Smaller jitter is not pushed to the state.
        val changed = (h == null) != (prev == null) ||
            (h != null && prev != null && (h.kind != prev.kind || h.outside != prev.outside ||
                abs(h.distanceM - prev.distanceM) > 0.08f))
        // While a hazard persists, it is still re-published at least every 0.5 s.
        if (changed || (h != null && time - hazardAt > 0.5f)) {
            lastHazard = h; hazardAt = time
            ctl.update { it.copy(safetyHazard = h) }
        }
    }

    // Harvest AR planes (walls + objects) → pack into vrWorld uniforms.
    private fun collectScene(session: Session) {
        val floor = if (vrFloor.isNaN()) camY - 1.4f else vrFloor
        // Cleared even when sceneObjects is off, so the wall and box counts drop to zero.
        vrWalls.clear(); vrBoxes.clear()
        val cfg = ctl.vrSafety
        if (cfg.sceneObjects) {
        for (p in session.getAllTrackables(Plane::class.java)) {
            // Subsumed planes are skipped so a merged plane is not counted twice.
            if (p.trackingState != TrackingState.TRACKING || p.subsumedBy != null) continue
            val c = p.centerPose; val ax = c.xAxis
            when (p.type) {
                Plane.Type.VERTICAL -> {
                    if (p.extentX < 0.3f) continue
                    val len = Math.hypot(ax[0].toDouble(), ax[2].toDouble()).toFloat()
                    // The negated comparison also rejects NaN. An x axis that is nearly vertical
                    // has no usable horizontal direction.
                    if (!(len > 1e-3f)) continue
                    // These are half-extent offsets along the plane's horizontal x axis. An extent
                    // of 2 m with axis (1,0,0) gives a segment from cx - 1 to cx + 1.
                    val hx = ax[0] / len * p.extentX / 2f; val hz = ax[2] / len * p.extentX / 2f
                    vrWalls.add(WallSeg(c.tx() - hx, c.tz() - hz, c.tx() + hx, c.tz() + hz))
                }
                Plane.Type.HORIZONTAL_UPWARD_FACING -> {
                    val top = c.ty()
                    // The detected floorY is used only when it is at least 30 cm below the camera.
                    val fl = floorY?.takeIf { it < camY - 0.3f } ?: floor
                    // Only tops from 25 cm above the floor up to 30 cm above the camera count as
                    // furniture.
                    if (top < fl + 0.25f || top > camY + 0.3f) continue
                    if (p.extentX < 0.2f || p.extentZ < 0.2f) continue
                    if (p.extentX * p.extentZ > 4f) continue          // ignore big floor/ceiling slabs
                    val len = Math.hypot(ax[0].toDouble(), ax[2].toDouble()).toFloat()
                    if (!(len > 1e-3f)) continue
                    vrBoxes.add(FurnitureBox(c.tx(), c.tz(), p.extentX / 2f, p.extentZ / 2f,
                        ax[0] / len, ax[2] / len, top))
                }
                else -> {}
            }
        }
        // Sorting by distance before truncation keeps the nearest 8 walls and 6 boxes.
        if (vrWalls.size > 1) vrWalls.sortBy {
            VrSafety.distToSegment(camX, camZ, it) }
        if (vrBoxes.size > 1) vrBoxes.sortBy { VrSafety.distToBox(camX, camZ, it) }
        // keep only the nearest ones
        while (vrWalls.size > 8) vrWalls.removeAt(vrWalls.size - 1)
        while (vrBoxes.size > 6) vrBoxes.removeAt(vrBoxes.size - 1)
        }
        vrWorld.wallCount = vrWalls.size
        // Four floats are packed per wall as x1, z1, x2, z2.
        vrWalls.forEachIndexed { i, w ->
            vrWorld.walls[i * 4] = w.x1; vrWorld.walls[i * 4 + 1] = w.z1
            vrWorld.walls[i * 4 + 2] = w.x2; vrWorld.walls[i * 4 + 3] = w.z2
        }
        vrWorld.boxCount = vrBoxes.size
        vrBoxes.forEachIndexed { i, b ->
            vrWorld.boxes[i * 4] = b.cx; vrWorld.boxes[i * 4 + 1] = b.cz
            vrWorld.boxes[i * 4 + 2] = b.hx; vrWorld.boxes[i * 4 + 3] = b.hz
            // A second array carries top, cos, sin and a zero pad for each box.
            vrWorld.boxesB[i * 4] = b.top; vrWorld.boxesB[i * 4 + 1] = b.cos
            vrWorld.boxesB[i * 4 + 2] = b.sin; vrWorld.boxesB[i * 4 + 3] = 0f
        }
    }

    // Nearest horizontal distance (m) to a real surface from the depth map,
    // sampled on a 9x7 grid across screen space and unprojected along the view
    // rays. Hits near the floor, above the head or very close by are ignored.
    private fun nearestDepthObstacle(frame: Frame, camera: Camera, floor: Float): Float? {
        val d = depth ?: return null
        val map = viewToTex
            ?: Affine.from(frame, Coordinates2d.VIEW, Coordinates2d.TEXTURE_NORMALIZED, viewW, viewH)
                ?.also { viewToTex = it }
            ?: return null
        val z = camera.pose.zAxis
        val fx = -z[0]; val fy = -z[1]; val fz = -z[2]
        var best: Float? = null
        for (gy in 0 until 7) {
            for (gx in 0 until 9) {
                // Samples sit at cell centres, so gx = 0 gives sx = viewW / 18 rather than the
                // screen edge.
                val sx = (gx + 0.5f) / 9f * viewW
                val sy = (gy + 0.5f) / 7f * viewH
                val zd = d.nearestAround(map.x(sx, sy), map.y(sx, sy)) ?: continue
                // NDC y points up while screen y points down, so sy = 0 maps to ny = 1.
                val nx = sx / viewW * 2f - 1f
                val ny = 1f - sy / viewH * 2f
                rayN[0] = nx; rayN[1] = ny; rayN[2] = -1f; rayN[3] = 1f
                // Unprojects the near (z = -1) and far (z = 1) NDC points; after the divide by w,
                // their difference gives the world-space ray direction.
                Matrix.multiplyMV(rayA, 0, invVp, 0, rayN, 0)
                rayN[2] = 1f
                Matrix.multiplyMV(rayB, 0, invVp, 0, rayN, 0)
                val dx = rayB[0] / rayB[3] - rayA[0] / rayA[3]
                val dy = rayB[1] / rayB[3] - rayA[1] / rayA[3]
                val dz = rayB[2] / rayB[3] - rayA[2] / rayA[3]
                val l = Math.sqrt((dx * dx + dy * dy + dz * dz).toDouble()).toFloat()
                if (l < 1e-6f) continue
                val ux = dx / l; val uy = dy / l; val uz = dz / l
                // depth is measured along the camera axis; convert to ray length
                val cosA = ux * fx + uy * fy + uz * fz
                // Rays more than about 78° off the view axis are skipped, since dividing by a
                // small cosine would inflate the range (zd / 0.2 is already five times zd).
                if (cosA < 0.2f) continue
                // Depth is measured along the camera axis, so it is divided by the cosine to the
                // ray. For example, zd 2.0 m at cosA 0.5 gives a 4.0 m ray length.
                val range = zd / cosA
                // The height is taken relative to camY, so the ray is treated as starting at the
                // camera position.
                val wy = camY + uy * range
                if (wy < floor + 0.15f || wy > camY + 0.5f) continue
                val hd = Math.hypot((ux * range).toDouble(), (uz * range).toDouble()).toFloat()
                // Hits within 35 cm horizontally are ignored.
                if (hd < 0.35f) continue
                if (best == null || hd < best) best = hd
            }
        }
        return best
    }

}
