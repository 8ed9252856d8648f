package ua.norsaro.arspace.ar

import android.opengl.GLSurfaceView
import android.opengl.Matrix
import com.google.ar.core.Camera
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin
import ua.norsaro.arspace.ar.gl.AvatarRenderer
import ua.norsaro.arspace.ar.gl.DepthTexture
import ua.norsaro.arspace.ar.gl.Occlusion
import ua.norsaro.arspace.ar.gl.PortalRenderer
import ua.norsaro.arspace.ar.gl.VrTheme
import ua.norsaro.arspace.data.LatLon
import ua.norsaro.arspace.scan.Affine

class ArRenderer(private val ctl: ArController) : GLSurfaceView.Renderer {

    // Camera->world pose and sensor rotation from the last tracked frame;
    // drawDark() uses them to keep rendering while tracking is lost.
    private var haveTrackPose = false
    private var lastTrackTime = 0f
    private var camX = 0f; private var camY = 0f; private var camZ = 0f
    private var gen = 0
    var headingOffset = 0f
    private var vrFloor = Float.NaN
    private var mode: ArMode? = null

    private val portalR = PortalRenderer()
    private val avatarR = AvatarRenderer()
    private val portals = ArrayList<Portal>()
    private val objects = ArrayList<PlacedObj>()
    private val occ = Occlusion()

    private var viewW = 1; private var viewH = 1
    private val proj = FloatArray(16)
    private val view = FloatArray(16)
    private val vp = FloatArray(16)
    private val invVp = FloatArray(16)
    private val camUv = FloatArray(9)
    private val audioV = FloatArray(4)
    private val audioW = floatArrayOf(0f, 0f, 0f, 1f)
    private var camUvReady = false
    private var occUvReady = false
    private var depthTs = 0L
    private var depthAt = 0f
    private var offN = 0

    private fun updateCamUv(frame: Frame) {
        if (camUvReady) return
        val a = Affine.from(frame, Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES,
            Coordinates2d.TEXTURE_NORMALIZED, 1f, 1f) ?: return
        // The columns hold the UV images of the NDC x and y unit steps, with the origin's UV as
        // translation. The matrix is built once; a null Affine retries on the next frame.
        val x0 = a.x(0f, 0f); val yy = a.y(0f, 0f)
        camUv[0] = a.x(1f, 0f) - x0; camUv[1] = a.y(1f, 0f) - yy; camUv[2] = 0f
        camUv[3] = a.x(0f, 1f) - x0; camUv[4] = a.y(0f, 1f) - yy; camUv[5] = 0f
        camUv[6] = x0; camUv[7] = yy; camUv[8] = 1f
        camUvReady = true
    }

    private val portalM = FloatArray(16)
    private val portalMvp = FloatArray(16)
    // Portals: anchored 1.6 m ahead of the camera, facing it. Crossing the
    // portal plane near its opening enters or leaves its theme. At most three
    // are kept; the oldest anchor is detached.

    private fun placePortal(session: Session, camera: Camera, theme: VrTheme) {
        val zAxis = camera.pose.zAxis
        var dx = -zAxis[0]; var dz = -zAxis[2]
        val len = kotlin.math.sqrt((dx * dx + dz * dz).toDouble()).toFloat()
        // Looking nearly straight up or down leaves no horizontal heading, so fall back to -Z.
        if (len < 0.001f) { dx = 0f; dz = -1f } else { dx /= len; dz /= len }
        // Feet: VR floor when set, else a default offset under camera height.
        val feetY = if (vrFloor.isNaN()) camY - 1.4f else vrFloor
        // 1.05 is the half-height used as the Y scale when drawing, so this puts the bottom edge 3
        // cm above the feet.
        val pose = Pose.makeTranslation(camX + dx * 1.6f, feetY + 1.05f + 0.03f, camZ + dz * 1.6f)
        // yaw = atan2(-dx, -dz) turns the portal to face the camera. Facing -Z, for example, gives
        // yaw 0 and a normal of (0, 1).
        portals.add(Portal(session.createAnchor(pose), theme, atan2(-dx, -dz)))
        // The element is removed before detach runs, so a throwing detach still shrinks the list
        // and the loop ends.
        while (portals.size > 3) runCatching { portals.removeAt(0).anchor.detach() }
    }

    // Which side of a portal the camera is on: sign of normal . (camera - anchorPos).
    private fun updatePortals() {
        val it = portals.iterator()
        while (it.hasNext()) {
            val p = it.next()
            if (p.anchor.trackingState == TrackingState.STOPPED) { it.remove(); continue }
            if (p.anchor.trackingState != TrackingState.TRACKING) continue
            val ap = p.anchor.pose
            val dx = camX - ap.tx(); val dz = camZ - ap.tz()
            // The normal (sin yaw, cos yaw) equals the direction back toward the camera at
            // placement, so s is positive on the side the user started from.
            val fx = sin(p.yaw); val fz = cos(p.yaw)
            val s = dx * fx + dz * fz   // signed distance from the portal plane
            val lat = dx * fz - dz * fx
            val side = if (s >= 0f) 1 else -1
            val near = abs(lat) < 0.77f && abs(camY - ap.ty()) < 1.65f
            // p.side is 0 until the first tracked frame, so a portal never fires on its first
            // observation. Only a sign change while within the opening's bounds counts as a
            // crossing.
            if (p.side != 0 && side != p.side && near) {
                if (side < 0) { ctl.repaintTheme = null; ctl.vrTheme = p.theme }   // stepped in
                else if (ctl.vrTheme === p.theme) ctl.vrTheme = null               // stepped out
            }
            p.side = side
        }
    }

    private fun drawPortals(time: Float, vr: VrTheme?, ex: Float, ey: Float, ez: Float, camTex: Int) {
        for (p in portals) {
            if (p.anchor.trackingState != TrackingState.TRACKING) continue
            val ap = p.anchor.pose
            Matrix.setIdentityM(portalM, 0)
            Matrix.translateM(portalM, 0, ap.tx(), ap.ty(), ap.tz())
            Matrix.rotateM(portalM, 0, Math.toDegrees(p.yaw.toDouble()).toFloat(), 0f, 1f, 0f)
            Matrix.scaleM(portalM, 0, 0.55f, 1.05f, 1f)
            Matrix.multiplyMM(portalMvp, 0, vp, 0, portalM, 0)
            portalR.draw(portalMvp, invVp, ex, ey, ez, vrFloor, time, p.theme, vr != null, camTex, camUv)
        }
    }

    private var depth: DepthSampler? = null
    private val depthTex = DepthTexture()
    private var depthMm = ShortArray(0)
    private val trackCamToWorld = FloatArray(16)
    private val trackSensor = FloatArray(9)
    private val darkRot = FloatArray(9)
    private var darkMode = false

    // ---- friend avatars ----
    private val avatarPos = HashMap<String, FloatArray>()  // render x,z smoothed
    private val avatarAlpha = HashMap<String, Float>()

    private fun updateAvatars(dt: Float) {
        val friends = ctl.friends
        val alive = HashSet<String>()
        for (f in friends) {
            if (f.distanceM > 300.0) continue
            var target = geoToWorld(LatLon(f.lat, f.lon))
            if (target == null) {
                // The bearing fallback is used only once offN exceeds 3.
                if (offN <= 3) continue
                // No world position: place by bearing and distance, capped at 25 m.
                val rad = Math.toRadians(f.bearingDeg - headingOffset)
                // Distance is clamped to the range 1.5 to 25 m. For example, bearing 90°,
                // headingOffset 0 and 10 m give (camX + 10, camZ).
                val d = min(f.distanceM, 25.0).toFloat().coerceAtLeast(1.5f)
                target = floatArrayOf(camX + d * sin(rad).toFloat(), camZ - d * cos(rad).toFloat())
            }
            alive.add(f.id)
            val pos = avatarPos.getOrPut(f.id) { target.clone() }
            // This is frame-rate independent exponential smoothing. At dt = 1/60, a ≈ 0.025 per
            // frame. A new avatar starts at its target, and its fade-in reaches full alpha after
            // about 0.67 s.
            val a = 1f - exp(-1.5f * dt)
            pos[0] += (target[0] - pos[0]) * a
            pos[1] += (target[1] - pos[1]) * a
            avatarAlpha[f.id] = ((avatarAlpha[f.id] ?: 0f) + 1.5f * dt).coerceAtMost(1f)
        }
        // Friends skipped this update lose their smoothed position and fade, so they fade in again
        // from zero if they return.
        avatarPos.keys.retainAll(alive)
        avatarAlpha.keys.retainAll(alive)
    }

    private fun drawAvatars(time: Float, ex: Float, ez: Float) {
        if (avatarPos.isEmpty()) return
        val feet = if (vrFloor.isNaN()) camY - 1.4f else vrFloor
        for (f in ctl.friends) {
            val p = avatarPos[f.id] ?: continue
            val c = avatarColor(f.id)
            val far = if (f.distanceM < 40) 1f else 0.6f
            val alpha = (avatarAlpha[f.id] ?: 0f) * far * if (f.accuracyM > 30f) 0.7f else 1f
            avatarR.draw(vp, p[0], feet, p[1], ex, ez, c[0], c[1], c[2], time, f.waving, alpha)
        }
    }

    private fun avatarColor(id: String): FloatArray {
        // Masking keeps the hash non-negative before the modulo, so h lies in [0, 6). For example,
        // hue 90 gives h = 1.5 and x = 0.5, so RGB is (0.5, 1, 0), which softens to (0.675, 1,
        // 0.35).
        val h = ((id.hashCode() and 0x7fffffff) % 360) / 60f
        val x = 1f - abs(h % 2f - 1f)
        val (r, g, b) = when (h.toInt()) {
            0 -> floatArrayOf(1f, x, 0f); 1 -> floatArrayOf(x, 1f, 0f)
            2 -> floatArrayOf(0f, 1f, x); 3 -> floatArrayOf(0f, x, 1f)
            4 -> floatArrayOf(x, 0f, 1f); else -> floatArrayOf(1f, 0f, x)
        }
        // Soften toward white.
        return floatArrayOf(0.35f + 0.65f * r, 0.35f + 0.65f * g, 0.35f + 0.65f * b)
    }

    // ---- spatial audio ----
    private fun updateListener(camera: Camera) {
        val zAxis = camera.pose.zAxis
        ctl.listenerYaw = atan2(-zAxis[0], -zAxis[2])
        // Precedence: the entered theme, then the repaint theme, then the newest portal's theme.
        ctl.ambientTheme = ctl.vrTheme ?: ctl.repaintTheme ?: portals.lastOrNull()?.theme
        // Directional: move the listened object's stored position into view
        // space, pan by its sideways offset and attenuate by distance;
        // musicGain holds the left/right scale.
        val eq = ctl.eqObjectId
        val obj = if (eq != null) objects.firstOrNull { it.id == eq } else null
        if (obj == null || !obj.hasPos) { ctl.musicGain[0] = 1f; ctl.musicGain[1] = 1f; return }
        audioW[0] = obj.px; audioW[1] = obj.py; audioW[2] = obj.pz; audioW[3] = 1f
        Matrix.multiplyMV(audioV, 0, view, 0, audioW, 0)
        // The 0.1 floor keeps the division below finite when the object sits at the camera.
        val d = kotlin.math.sqrt((audioV[0] * audioV[0] + audioV[1] * audioV[1] + audioV[2] * audioV[2]).toDouble()).toFloat().coerceAtLeast(0.1f)
        val s = (audioV[0] / d).coerceIn(-1f, 1f)
        // No falloff within 0.7 m; beyond that, for example, d = 3.7 gives 1 / (1 + 3 * 0.35) ≈
        // 0.49. The result never drops below 0.12.
        val dist = (1f / (1f + ((d - 0.7f).coerceAtLeast(0f)) * 0.35f)).coerceIn(0.12f, 1f)
        // View space looks down -Z, so a positive z means the object is behind the listener, and
        // it is damped to 0.8.
        val front = if (audioV[2] > 0f) 0.8f else 1f
        // s runs from -1 (fully left) to 1 (fully right), so a runs from 0 to π/2: left takes cos
        // and right takes sin. The 1.414 factor makes a centered source (a = π/4) come out at 1 on
        // both sides, which the cap then holds.
        val a = (s + 1f) * (Math.PI.toFloat() / 4f)  // constant-power pan
        ctl.musicGain[0] = (dist * front * cos(a) * 1.414f).coerceAtMost(1f)
        ctl.musicGain[1] = (dist * front * sin(a) * 1.414f).coerceAtMost(1f)
    }

    // ---- depth ----

    private fun refreshDepth(frame: Frame, time: Float) {
        // Busy scanning: skip the (not needed) depth acquire entirely.
        val scanning = mode == ArMode.SCANNING || mode == ArMode.SCAN_REVIEW
        if (!ctl.depthEnabled || scanning) {
            occ.enabled = false
            if (time - depthAt > 0.6f) depth = null
            return
        }
        // The acquire can throw when no depth image is ready yet; that frame then keeps the
        // previous depth.
        val img = try { frame.acquireDepthImage16Bits() } catch (_: Exception) { null }
        if (img != null) {
            try {
                // Depth is only re-read when a newer image arrives.
                if (img.timestamp != depthTs) {
                    depthTs = img.timestamp
                    val w = img.width; val h = img.height
                    if (depthMm.size != w * h) depthMm = ShortArray(w * h)
                    val plane = img.planes[0]
                    // duplicate() keeps the image buffer's own position and byte order untouched.
                    // Pixels past the limit read as 0.
                    val bb = plane.buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
                    val rowStride = plane.rowStride; val pstride = plane.pixelStride
                    val limit = bb.limit()
                    for (y in 0 until h) {
                        val row = y * rowStride
                        for (x in 0 until w) {
                            val i = row + x * pstride
                            depthMm[y * w + x] = if (i + 1 < limit) bb.getShort(i) else 0
                        }
                    }
                    depthAt = time
                    depth = DepthSampler(depthMm, w, h)
                    depthTex.upload(depthMm, w, h, gen)
                }
            } finally { img.close() }
        }
        // Depth older than 0.6 s is dropped, which also turns occlusion off below.
        if (time - depthAt > 0.6f) depth = null
        if (!occUvReady) {
            val a = Affine.from(frame, Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES,
                Coordinates2d.TEXTURE_NORMALIZED, 1f, 1f)
            if (a != null) {
                val x0 = a.x(0f, 0f); val yy = a.y(0f, 0f)
                occ.uvTransform[0] = a.x(1f, 0f) - x0; occ.uvTransform[1] = a.y(1f, 0f) - yy; occ.uvTransform[2] = 0f
                occ.uvTransform[3] = a.x(0f, 1f) - x0; occ.uvTransform[4] = a.y(0f, 1f) - yy; occ.uvTransform[5] = 0f
                occ.uvTransform[6] = x0; occ.uvTransform[7] = yy; occ.uvTransform[8] = 1f
                occUvReady = true
            }
        }
        occ.viewW = viewW; occ.viewH = viewH; occ.textureId = depthTex.textureId
        occ.enabled = depth != null && depthTex.ready && occUvReady
    }

    // Remember the camera->world pose and the sensor rotation of this tracked
    // frame so drawDark() can rebuild the view from later sensor readings.
    private fun rememberTrackPose(time: Float) {
        val r = ctl.sensorRotation
        if (r == null || r.size < 9) { haveTrackPose = false; return }
        // Inverting the view gives camera->world. Its column-major entries 12..14 hold the camera
        // position that drawDark() reads back.
        Matrix.invertM(trackCamToWorld, 0, view, 0)
        System.arraycopy(r, 0, trackSensor, 0, 9)
        haveTrackPose = true
        lastTrackTime = time
    }

    /**
     * Without tracking, rebuild the view from the remembered tracked pose and
     * the current sensor rotation, then draw every object except tags.
     * Returns false when no usable pose is remembered (none, or older than 600 s).
     */
    private fun drawDark(time: Float, dt: Float): Boolean {
        val now = ctl.sensorRotation
        if (now == null || now.size < 9 || !haveTrackPose || time - lastTrackTime > 600f) {
            darkMode = false
            return false
        }
        DarkPose.viewMatrix(trackCamToWorld, trackSensor, now, darkRot, view)
        val tx = trackCamToWorld[12]; val ty = trackCamToWorld[13]; val tz = trackCamToWorld[14]
        Matrix.multiplyMM(vp, 0, proj, 0, view, 0)
        Matrix.invertM(invVp, 0, vp, 0)
        camX = tx; camY = ty; camZ = tz
        darkMode = true
        // No depth occlusion in dark mode.
        occ.enabled = false
        // This is pixels per world unit at distance 1. For example, proj[5] = 2 and viewH = 1000
        // give 1000.
        val ppu = proj[5] * viewH / 2f
        for (o in objects) {
            if (o.kind != ObjKind.TAG) drawObject(o, time, dt, ppu)
        }
        return true
    }

    private fun anchorPos(o: PlacedObj, out: FloatArray): Boolean {
        // Tracked anchors give their live pose; in dark mode objects with a
        // stored position use that instead.
        if (o.anchor.trackingState == TrackingState.TRACKING) {
            val p = o.anchor.pose
            out[0] = p.tx(); out[1] = p.ty(); out[2] = p.tz()
            return true
        }
        if (darkMode && o.hasPos) { out[0] = o.px; out[1] = o.py; out[2] = o.pz; return true }
        return false
    }
}
