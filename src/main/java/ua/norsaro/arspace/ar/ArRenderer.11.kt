package ua.norsaro.arspace.ar

import android.opengl.GLSurfaceView
import com.google.ar.core.Anchor
import com.google.ar.core.Camera
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashMap
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import ua.norsaro.arspace.data.LatLon
import ua.norsaro.arspace.scan.Affine

class ArRenderer(private val ctl: ArController) : GLSurfaceView.Renderer {
    private val geoPosts = LinkedHashMap<String, PostSpec>()
    private val objects = ArrayList<PlacedObj>()
    private val dismissedPosts = HashSet<String>()

    private var depth: DepthSampler? = null
    private var frameNo = 0L

    private var camX = 0f
    private var camY = 0f
    private var camZ = 0f
    private var headingOffset = 0f
    private var objVersion = 0
    private var selectedId: Long? = null

    // результат останнього project(): екранні координати точки
    private var projX = 0f
    private var projY = 0f

    // стан кадру
    private val vf = FloatArray(16) // матриця виду кадру
    private var viewW = 1; private var viewH = 1
    private var viewToTex: Affine? = null

    private fun glideTo(session: Session, o: PlacedObj, tx: Float, tz: Float) {
        if (o.anchor.trackingState != TrackingState.TRACKING) return
        val wx = o.nudgeX + tx
        val wz = o.nudgeZ + tz
        val p = o.anchor.pose
        val dist = hypot(wx - p.tx(), wz - p.tz())
        // Shifts under 0.8 m or over 80 m are ignored.
        if (dist < 0.8f || dist > 80f) return // надто мале або надто велике зміщення
        val anchor = try {
            session.createAnchor(Pose.makeTranslation(wx, p.ty(), wz))
        } catch (e: Exception) { return }
        // The glide offset absorbs the jump, so the anchor pose plus the glide stays where it was.
        // Old anchor x=2 with glideX=0 and new wx=5 gives glideX=-3, and the sum is still 2.
        o.glideX += p.tx() - wx
        o.glideZ += p.tz() - wz
        // The old anchor is detached only after the new one exists; if createAnchor throws, the
        // object keeps its old anchor.
        runCatching { o.anchor.detach() }
        o.anchor = anchor
    }

    /**
     * Створює об'єкт допису [sp] на новому анкорі у світових координатах [px, py, pz]
     * і додає його до сцени; null — якщо анкор не створено або допис нічого не містить.
     */
    private fun materialize(
        session: Session, sp: PostSpec,
        px: Float, py: Float, pz: Float, time: Float, byGps: Boolean,
    ): PlacedObj? {
        val anchor = try {
            session.createAnchor(Pose.makeTranslation(px, py, pz))
        } catch (_: Exception) { return null }
        val cgY = Math.toRadians(headingOffset.toDouble()).toFloat() // поправка курсу
        // With modelYawDeg=90 and headingOffset=0, mYaw = π − π/2 = π/2.
        val mYaw = (PI - Math.toRadians((sp.modelYawDeg - headingOffset).toDouble())).toFloat() // поворот у світі
        val win = sp.window
        val cloud = sp.cloud
        val ss = sp.sets
        val model = sp.model
        // Only one content kind is used, in this order: window, cloud, sets, model.
        val obj = when {
            win != null -> windowObj(anchor, win, sp.modelScale, mYaw)
            cloud != null ->
                pointsObj(ObjKind.CLOUD, anchor, sp.title, sp.subtitle, cloud.toGpu(), cloud.pointSize, sp.modelScale, mYaw)
                    .also { o -> o.cloudSrc = cloud.src; o.anim = cloud.anim }
            ss != null -> {
                val raw = ss.map { StrokeSetData(it.width, DrawMath.rotateY(it.data, -cgY, 6), it.brush) }
                strokeObj(if (sp.mine) ObjKind.DRAWING else ObjKind.POST, anchor, sp.title, sp.subtitle, raw)
                    .also { it.drawing = sp.drawing?.let { d -> ArDrawing(d.strokes.map { s -> Stroke(s.color, s.width, DrawMath.rotateY(s.pts, -cgY), s.brush) }) } }
            }
            model != null ->
                modelObj(if (sp.mine) ObjKind.MODEL else ObjKind.POST, anchor, sp.title, sp.subtitle,
                    model, sp.modelScale, mYaw).also { it.lineColor = sp.lineColor; it.anim = sp.anim; it.modelId = sp.modelId }
            else -> { runCatching { anchor.detach() }; return null }
        }
        obj.apply {
            this.title = sp.title; this.subtitle = sp.subtitle; postId = sp.id
            editable = sp.mine; spawnT = time
            geo = LatLon(sp.lat, sp.lon)
            // Objects placed by hand are pinned; GPS-placed ones are not.
            pinned = !byGps; autoRefine = false
            manualGeo = sp.manual
        }
        objects.add(obj); objVersion++
        return obj
    }

    /**
     * Ставить допис [postId] перед камерою. Якщо він уже видимий у просторі —
     * лише виділяє його; [slot] розводить кілька дописів під різними кутами.
     */
    private fun placeHere(session: Session, camera: Camera, postId: String, time: Float, slot: Int = 0) {
        objects.firstOrNull { it.postId == postId }?.let {
            // A hidden or untracked copy is removed and built again in front of the camera.
            if (!it.hideTarget && it.anchor.trackingState == TrackingState.TRACKING) {
                selectedId = it.id; objVersion++; pushModeState()
                ctl.emit(ArEvent.Message("«${it.title}» уже в просторі — роздивіться довкола"))
                return
            }
            removeObj(it.id)
        }
        val sp = geoPosts[postId] ?: run {
            ctl.emit(ArEvent.Message("Допис поки не завантажено — зачекайте кілька секунд"))
            return
        }
        val zA = camera.displayOrientedPose.zAxis // -Z камери = напрям погляду
        // Горизонтальний напрям «вперед» камери
        var fx = -zA[0]; var fz = -zA[2]
        val lf = hypot(fx, fz)
        // When the camera looks almost straight up or down, the horizontal forward vector
        // degenerates, so world -Z is used instead.
        if (lf < 1e-3f) { fx = 0f; fz = -1f } else { fx /= lf; fz /= lf }
        // Наступні слоти повертаються по черзі ліворуч і праворуч кроками по 0,55 рад
        if (slot > 0) {
            // Integer division pairs the slots: slot 1 gives -0.55, slot 2 +0.55, slot 3 -1.1,
            // slot 4 +1.1 rad.
            val a = (slot + 1) / 2 * 0.55f * (if (slot % 2 == 1) -1f else 1f)
            val ca = cos(a); val sa = sin(a)
            val nx = fx * ca + fz * sa; val nz = -fx * sa + fz * ca
            fx = nx; fz = nz
        }
        val d = if (sp.window != null) 1.6f else 1.4f
        // Windows go just above eye level. Other objects go on the floor for sp.elev, or 0.35 m
        // below the camera if there is none.
        val y = if (sp.window != null) camY + 0.05f else (floorUnder(sp.elev) ?: (camY - 0.35f))
        dismissedPosts.remove(postId)
        val obj = materialize(session, sp, fx * d + camX, y, fz * d + camZ, time, byGps = false)
            ?: return
        // Відсунути далі, якщо об'єкт більший за відстань до камери
        val gap = 0.9f
        val half = max(footprint(obj.radius, obj.anim) * obj.scale, 0.10f)
        // With half=1.2, want = max(1.4, 2.1) = 2.1, so the anchor moves further out.
        val want = max(d, half + gap)
        if (want > d + 0.05f) moveAnchor(session, obj, fx * want + camX, y, fz * want + camZ)
        spreadOut(session, obj)
        selectedId = obj.id; objVersion++; pushModeState()
        ctl.emit(ArEvent.Message(
            if (sp.mine) "Поставлено перед вами. Потягніть на точне місце й натисніть «Зберегти місце»"
            else "Показано перед вами — точне місце з'явиться, коли GPS уточниться",
        ))
    }

    /**
     * Прибирає об'єкти, чиї анкори на паузі довше за 20 с, і один раз
     * повідомляє про це користувача.
     */
    private fun checkLostAnchors(time: Float) {
        var lost = 0
        // This iterates over a copy because removeObj changes objects during the loop.
        objects.toList().forEach { o ->
            when (o.anchor.trackingState) {
                TrackingState.TRACKING -> o.lostSince = -1f
                TrackingState.PAUSED -> {
                    // A negative lostSince means the anchor is not yet counted as lost. Other
                    // states, such as STOPPED, leave the timer untouched.
                    if (o.lostSince < 0f) o.lostSince = time
                    else if (time - o.lostSince > 20f) { removeObj(o.id); lost++ }
                }
                else -> Unit
            }
        }
        // This method only sets the flag and never clears it.
        if (lost > 0 && !lostNotified) {
            lostNotified = true
            ctl.emit(ArEvent.Message(
                "AR заново оглянув простір — збережене повернеться на свої місця, " +
                    "щойно GPS уточниться",
            ))
        }
    }

    private var lostNotified = false

    private fun lowestFloor(session: Session): Float? {
        // On 29 of 30 frames this returns null, so null also means "not checked this frame".
        if (frameNo % 30 != 0L) return null // площини — не щокадру
        var best: Float? = null
        for (pl in session.getAllTrackables(Plane::class.java)) {
            if (pl.trackingState == TrackingState.TRACKING &&
                pl.type == Plane.Type.HORIZONTAL_UPWARD_FACING) {
                val y = pl.centerPose.ty()
                // лише площини на 0,5–2,2 м нижче камери
                if (y < camY - 0.5f && y > camY - 2.2f && (best == null || y < best)) best = y
            }
        }
        return best
    }


    // ---- depth-occlusion -------------------------------------------------------

    /** Кожен 6-й кадр оновлює приховування об'єктів, закритих реальними поверхнями. */
    private fun updateOcclusion(frame: Frame, time: Float) {
        if (frameNo % 6 != 0L) return
        val ds = depth
        // Once computed, the transform is reused on later frames.
        val vt = viewToTex ?: Affine.from(frame, Coordinates2d.VIEW,
            Coordinates2d.TEXTURE_NORMALIZED, viewW, viewH)?.also { viewToTex = it }
        for (o in objects) {
            // Виділене, мітки, вимкнена глибина чи VR-тема — завжди показувати
            val forceShow = o.id == selectedId || o.kind == ObjKind.TAG || !ctl.depthEnabled ||
                ctl.vrTheme != null
            if (forceShow) {
                if (o.hideTarget) { o.hideTarget = false; o.occVotes = 0; objVersion++ }
                continue
            }
            // Objects younger than 1.5 s are not judged yet.
            if (ds == null || vt == null || time - o.spawnT < 1.5f) continue
            if (o.anchor.trackingState != TrackingState.TRACKING) continue
            val rest = occlusionOf(o, vt, ds, vf) ?: continue // немає даних глибини
            // Votes give hysteresis: +1 per occluded check and -2 per visible one, kept within
            // 0..6. From 0, three occluded checks (18 frames) hide the object; from 6, three
            // visible checks bring it back to 0 and show it.
            o.occVotes = if (rest) minOf(o.occVotes + 1, 6) else maxOf(o.occVotes - 2, 0)
            // Between 1 and 2 votes the previous state is kept.
            val want = when { o.occVotes >= 3 -> true; o.occVotes == 0 -> false; else -> o.hideTarget }
            if (want != o.hideTarget) { o.hideTarget = want; objVersion++ }
        }
    }

    /**
     * true — усі перевірені точки об'єкта за реальною поверхнею, false — хоч одна видима,
     * null — жодна точка не дала даних глибини.
     */
    private fun occlusionOf(o: PlacedObj, vt: Affine, ds: DepthSampler, vpMtr: FloatArray): Boolean? {
        val p = o.anchor.pose
        val x = p.tx() + o.glideX
        val z = p.tz() + o.glideZ
        val midY = p.ty() + (o.minY + o.maxY) * 0.5f * o.scale
        val topY = p.ty() + o.maxY * o.scale * 0.85f
        val half = max(o.radius * o.scale * 0.6f, 0.05f)
        // горизонтальна вісь «вправо» камери для бічних точок
        var hx = vpMtr[0]; var hz = vpMtr[8]
        val hl = hypot(hx, hz)
        if (hl > 1e-3f) { hx /= hl; hz /= hl } else { hx = 1f; hz = 0f }
        var valid = 0; var behind = 0
        // There are four samples: centre, top, and left and right of centre by half.
        for (k in 0..3) {
            val sx = when (k) { 0 -> x; 1 -> x; 2 -> x - hx * half; else -> x + hx * half }
            val sz = when (k) { 0 -> z; 1 -> z; 2 -> z - hz * half; else -> z + hz * half }
            val sy = if (k == 1) topY else midY
            // This is the point's depth along the view direction; the camera looks down -Z, hence
            // the minus.
            val objD = -(vpMtr[2] * sx + vpMtr[6] * sy + vpMtr[10] * sz + vpMtr[14])
            if (objD < 0.3f) continue // надто близько до камери
            if (!project(sx, sy, sz) || projX < 0 || projY < 0 || projX >= viewW || projY >= viewH) continue
            val vx = vt.x(projX, projY); val vy = vt.y(projX, projY)
            val surf = ds.farthestAround(vx, vy) ?: continue
            valid++
            // поверхня ближча за точку з запасом, що зростає з відстанню
            if (surf + 0.4f + 0.08f * objD < objD) behind++
        }
        if (valid == 0) return null
        return behind == valid
    }

}
