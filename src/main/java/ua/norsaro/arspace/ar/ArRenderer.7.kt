package ua.norsaro.arspace.ar

import android.media.Image
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import com.google.ar.core.Camera
import com.google.ar.core.Coordinates2d
import com.google.ar.core.DepthPoint
import com.google.ar.core.Frame
import com.google.ar.core.Plane
import com.google.ar.core.Point
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import ua.norsaro.arspace.scan.Affine
import ua.norsaro.arspace.scan.ScanAccumulator
import ua.norsaro.arspace.scan.ScanVolume
import ua.norsaro.arspace.scan.YuvSnapshot
import kotlin.math.abs
import kotlin.math.hypot

class ArRenderer(private val ctl: ArController) : GLSurfaceView.Renderer {

    private val TAG = "ArRenderer"

    private var gen = 0
    private var viewW = 1
    private var viewH = 1

    // Camera position.
    private var camX = 0f; private var camY = 1.5f; private var camZ = 0f
    private var lastT = 0f

    // AR state.
    private var autoHereNotified = false
    private val objects = ArrayList<PlacedObj>()
    private val portals = ArrayList<Portal>()
    private var nextId = 1L
    private var mode = ArMode.EXPLORE
    private var volume: ScanVolume? = null
    private var scanHandheld = false          // handheld model scanning (no plane needed)
    private val acc = ScanAccumulator()
    private var volR = 0.25f
    private var volH = 0.5f
    private var placing: PlaceItem? = null
    private var selectedId: Long? = null
    private var objVersion = 0
    private var offN = 0

    private val drafts = ArrayList<Draft>()
    private var cur: Draft? = null

    private val fusion = GeoFusion()
    private var poseN = 0
    private val geoPosts = LinkedHashMap<String, PostSpec>()
    private val dismissedPosts = HashSet<String>()
    private var nearPosts: Map<String, NearPost> = emptyMap()
    private var navHud: NavHud? = null
    private var floorY: Float? = null         // ground height
    private var ringKey = ""                  // cleared whenever the volume is re-placed

    private var pendingScatter: ArCommand.Scatter? = null
    private var autoSlot = 0

    private fun setVolumeAt(session: Session, frame: Frame, camera: Camera, x: Float, y: Float, quiet: Boolean = false) {
        if (scanHandheld) {
            handheldVolume(frame, camera, x, y, quiet)
            // A deliberate reposition republishes UI state.
            if (!quiet) pushModeState()
            return
        }
        val hit = surfaceHit(frame, x, y)
        if (hit == null) {
            if (!quiet) ctl.emit(ArEvent.Message("Не видно ні предмета, ні підлоги — поводіть телефоном або торкніться самого предмета"))
            return
        }
        // A floor hit → the floor is the volume's base.
        // Any other surface: the volume is shifted behind it along the view direction.
        val p = hit.hitPose
        val plane = hit.trackable as? Plane
        val onFloor = plane is Plane && plane.type == Plane.Type.HORIZONTAL_UPWARD_FACING
        if (onFloor) {
            volume = ScanVolume(p.tx(), p.ty(), p.tz(), volR, volH, true)
        } else {
            val back = behindSurface(p.tx(), p.tz(), camera)
            val support = supportY(session, back[0], back[1], p.ty())
            // Rest the volume on a supporting plane only when it lies no more than 90% of the
            // volume height below the tapped point; otherwise centre the volume on the tap height.
            val onSupport = support != null && (p.ty() - support) <= volH * 0.9f
            // With volH 0.5, a tap at y 1.0 over a support at 0.6 (0.4 ≤ 0.45) gives base 0.6;
            // over a support at 0.4 (0.6 > 0.45) gives base 0.75, which centres the volume on the
            // tap.
            val baseY = if (support != null && onSupport) support else p.ty() - volH * 0.5f
            volume = ScanVolume(back[0], baseY, back[1], volR, volH, onSupport)
        }
        ringKey = ""
        if (!quiet) pushModeState()
    }

    /** Re-seats the scan volume on the surface under the view centre when it is 0.15–4 m away.
     *  With [force] and no such surface, places it 0.7 m along the centre ray. */
    private fun autoTarget(session: Session, frame: Frame, camera: Camera, force: Boolean = false) {
        if (scanHandheld) {
            handheldVolume(frame, camera, quiet = true)
            return
        }
        val cx = viewW / 2f; val cy = viewH / 2f
        val hit = surfaceHit(frame, cx, cy)
        if (hit != null && hit.distance in 0.15f..4f) {
            val before = volume
            setVolumeAt(session, frame, camera, cx, cy, quiet = true)
            // Keep the previous volume when the new one moved less than 5 cm.
            val v = volume
            // Both the horizontal and the vertical shift must be under 5 cm to keep the old
            // volume, which stops the volume jittering while the view centre drifts.
            if (before != null && v != null &&
                Math.hypot((v.x - before.x).toDouble(), (v.z - before.z).toDouble()).toFloat() < 0.05f &&
                abs(v.y - before.y) < 0.05f
            ) volume = before
            // setVolumeAt ran quietly, so UI state is pushed here only when a volume first
            // appears.
            if (before == null && volume != null) pushModeState()
            return
        }
        if (!force) return
        val r = screenRay(cx, cy)
        val d = 0.70f
        // The base is lowered by half the height so the volume is centred on the point 0.7 m along
        // the ray.
        volume = ScanVolume(camX + r[0] * d, camY + r[1] * d - volH * 0.5f, camZ + r[2] * d, volR, volH)
        ringKey = ""
    }

    /** Shifts an XZ point by half the volume radius along the camera's horizontal view
     *  direction, away from the camera. */
    private fun behindSurface(x: Float, z: Float, camera: Camera): FloatArray {
        val za = camera.displayOrientedPose.zAxis
        // The camera looks along its pose's −Z, so the negated zAxis points forward; only X and Z
        // are kept to stay horizontal.
        var bx = -za[0]; var bz = -za[2]
        val l = hypot(bx.toDouble(), bz.toDouble()).toFloat()
        // Looking straight up or down leaves no usable horizontal direction, so the point stays
        // unshifted.
        if (l < 1e-3f) return floatArrayOf(x, z)
        bx /= l; bz /= l
        // With volR 0.25 the point moves 0.125 m.
        return floatArrayOf(x + bx * volR * 0.5f, z + bz * volR * 0.5f)
    }

    /** Places the handheld scan volume at the first seen surface 0.12–1.5 m away along the ray
     *  through [x],[y] (the view centre by default), or 0.45 m along that ray if none is found. */
    private fun handheldVolume(frame: Frame, camera: Camera, x: Float = viewW / 2f, y: Float = viewH / 2f, quiet: Boolean = false) {
        val hit = frame.hitTest(x, y).firstOrNull { h ->
            val d = h.distance
            // Hits are ordered by increasing distance, so this takes the nearest qualifying one.
            d in 0.12f..1.5f && when (val t = h.trackable) {
                // Depth and feature points count; planes only if not floor-like and the hit is inside them.
                is DepthPoint -> true
                is Point -> true
                is Plane -> t.type != Plane.Type.HORIZONTAL_UPWARD_FACING && t.isPoseInPolygon(h.hitPose)
                else -> false
            }
        }
        val px: Float; val py: Float; val pz: Float
        if (hit != null) { val p = hit.hitPose; px = p.tx(); py = p.ty(); pz = p.tz() }
        else {
            val ray = screenRay(x, y); val reach = 0.45f
            px = camX + ray[0] * reach; py = camY + ray[1] * reach; pz = camZ + ray[2] * reach
        }
        // Hang slightly behind the surface (see setVolumeAt).
        val back = behindSurface(px, pz, camera)
        volume = ScanVolume(back[0], py - volH * 0.5f, back[1], volR, volH)
        ringKey = ""
        if (hit == null && !quiet) ctl.emit(ArEvent.Message("Тримайте предмет у центрі кадру на відстані витягнутої руки — або торкніться його на екрані"))
    }

    /** Height of the highest tracked upward-facing plane under (x, z) lying more than 2 cm below [y]. */
    private fun supportY(session: Session, x: Float, z: Float, y: Float): Float? {
        var best: Float? = null
        for (pl in session.getAllTrackables(Plane::class.java)) {
            if (pl.trackingState == TrackingState.TRACKING && pl.subsumedBy == null &&
                pl.type == Plane.Type.HORIZONTAL_UPWARD_FACING
            ) {
                val py = pl.centerPose.ty()
                // Planes within 2 cm of y, or above it, are skipped so the tapped surface cannot
                // count as its own support.
                if (py >= y - 0.02f) continue
                // The probe uses the plane's own height, so the polygon test depends only on x and
                // z.
                if (pl.isPoseInPolygon(Pose.makeTranslation(x, py, z)) && (best == null || py > best)) {
                    best = py
                }
            }
        }
        return best
    }

    private fun captureSnapshot(frame: Frame, forModel: Boolean) {
        // Any failure to get the image, such as one not yet available, is treated as no image.
        val img: Image? = try {
            frame.acquireCameraImage()
        } catch (e: Exception) {
            null
        }
        if (img == null) {
            ctl.emit(ArEvent.Message("Камера ще не готова — спробуйте ще раз"))
            return
        }
        // `use` closes the camera image even if copying throws, freeing it for later frames.
        val snap = img.use { YuvSnapshot.copy(it) }
        val aff = Affine.from(frame, Coordinates2d.VIEW, Coordinates2d.IMAGE_PIXELS, viewW, viewH)
            ?: Affine.portraitFallback(viewW, viewH, snap.w, snap.h)
        ctl.emit(
            if (forModel) ArEvent.PhotoFrame(snap, aff, viewW, viewH)
            else ArEvent.Snapshot(snap, aff, viewW, viewH)
        )
    }

    private fun addTags(session: Session, frame: Frame, tags: List<TagSpec>, time: Float) {
        var added = 0
        for (t in tags) {
            val hit = bestHit(frame, t.viewX, t.viewY, true) ?: continue
            val anchor = uprightAnchor(session, hit)
            val obj = PlacedObj(
                nextId++, ObjKind.TAG, anchor, t.title, t.subtitle, null, null, null,
                -0.05f, 0.05f, 0f, 0.05f, -0.05f, 0.05f, 0.05f, 0f, 1f, 0f
            )
            obj.spawnT = time
            objects.add(obj)
            added++
        }
        // Keep at most 14 tags; the oldest are removed first.
        val tagObjs = objects.filter { it.kind == ObjKind.TAG }
        if (tagObjs.size > 14) {
            // objects keeps insertion order, so take() picks the oldest tags.
            for (o in tagObjs.take(tagObjs.size - 14)) removeObj(o.id)
        }
        // The warning appears only when tags were requested and none could be anchored.
        if (added == 0 && tags.isNotEmpty()) {
            ctl.emit(ArEvent.Message("Не вдалося прив'язати мітки — поводіть телефоном, щоб AR знайшов поверхні"))
        }
        objVersion++
    }

    private fun removeObj(id: Long) {
        val o = objects.firstOrNull { it.id == id } ?: return
        // Detach failures are ignored so the object is still removed.
        runCatching { o.anchor.detach() }
        objects.remove(o)
        freeGpu(o)
        if (selectedId == id) selectedId = null
        objVersion++
    }

    /** Deletes the object's GPU buffers of the current GL generation unless another object shares them. */
    private fun freeGpu(o: PlacedObj) {
        val p = o.points
        // The gen check skips buffers from an earlier GL generation; the identity check on
        // `points` spares objects sharing one instance. removeObj drops the object from the list
        // first, so only other objects count here.
        if (p != null && p.vbo != 0 && p.gen == gen && objects.none { it.points === p }) {
            GLES20.glDeleteBuffers(1, intArrayOf(p.vbo), 0)
            // Zeroing vbo and gen makes a repeated call a no-op instead of deleting a buffer name
            // twice.
            p.vbo = 0
            p.gen = -1
        }
        val l = o.lines
        if (l != null && l.vbo != 0 && l.gen == gen && objects.none { it.lines === l }) {
            GLES20.glDeleteBuffers(1, intArrayOf(l.vbo), 0)
            l.vbo = 0
            l.gen = -1
        }
    }

    private fun applyTransform(session: Session, frame: Frame, zoom: Float, rotDeg: Float, panTo: FloatArray?) {
        val o = objects.firstOrNull {
            it.id == selectedId && it.kind != ObjKind.TAG && it.editable
        } ?: return
        // Scale stays within 0.02–60 however many gestures accumulate.
        o.scale = (o.scale * zoom).coerceIn(0.02f, 60f)
        o.yaw = o.yaw - Math.toRadians(rotDeg.toDouble()).toFloat()
        if (o.postId != null) o.editedAt = lastT
        // A gesture without zoom or rotation moves the object to the hit under the finger.
        val pureDrag = abs(zoom - 1f) < 0.01f && abs(rotDeg) < 0.5f
        if (panTo != null && pureDrag) {
            // Without a hit the scale and yaw changes made above still stand.
            val hit = bestHit(frame, panTo[0], panTo[1], false) ?: return
            val p = hit.hitPose
            runCatching { o.anchor.detach() }
            // The new anchor takes only the hit's position; its rotation is dropped, so
            // orientation comes from yaw alone.
            o.anchor = session.createAnchor(Pose.makeTranslation(p.tx(), p.ty(), p.tz()))
            // Glide and nudge offsets are cleared so the object sits exactly at the new anchor.
            o.glideX = 0f
            o.glideZ = 0f
            o.nudgeX = 0f
            o.nudgeZ = 0f
            o.pinned = true
        }
    }

    private fun resetScene() {
        // Anchors are detached before the lists are cleared, since the references are lost
        // afterwards.
        for (o in objects) runCatching { o.anchor.detach() }
        for (p in portals) runCatching { p.anchor.detach() }
        portals.clear()
        objects.clear()
        mode = ArMode.EXPLORE
        volume = null
        scanHandheld = false
        acc.clear()
        placing = null
        selectedId = null
        offN = 0
        drafts.clear()
        cur = null
        fusion.reset()
        poseN = 0
        geoPosts.clear()
        dismissedPosts.clear()
        pendingScatter = null
        nearPosts = emptyMap()
        navHud = null
        floorY = null
        autoSlot = 0
        autoHereNotified = false
        objVersion++
    }
}
