package ua.norsaro.arspace.ar

import android.opengl.GLSurfaceView
import android.opengl.Matrix
import com.google.ar.core.Camera
import com.google.ar.core.TrackingFailureReason
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt
import ua.norsaro.arspace.scan.ScanAccumulator

class ArRenderer(
    private val ctl: ArController,
    private var mode: ArMode,
) : GLSurfaceView.Renderer {

    private val acc = ScanAccumulator()
    private val fusion = GeoFusion()

    private var planesFound = false
    private var scanHandheld = false

    private val proj = FloatArray(16)
    private val view = FloatArray(16)
    private val model2 = FloatArray(16)
    private var viewH = 0

    private val objects = ArrayList<PlacedObj>()
    private var objVersion = 0
    private var lastPublish = 0f

    // екранні координати останнього успішного project()
    private var projX = 0f
    private var projY = 0f

    // поправка yaw камери → азимут (градуси)
    private var headingOffset = 0f
    private var offN = 0

    private var depth: DepthSampler? = null
    private var vrFloor = Float.NaN
    private var navHud: NavHud? = null
    private var nearPosts: Map<String, NearPost> = emptyMap()

    // позиції аватарів друзів за id: [x, z]
    private val avatarPos = HashMap<String, FloatArray>()
    private var selectedId: Long? = null

    /** Публікує в UI проєкції, радар і підказки (не частіше ніж раз на 33 мс). */
    private fun publish(camera: Camera, time: Float, dark: Boolean) {
        // This gate shares lastPublish with publishNotTracking, so the two throttles interact when
        // tracking switches on or off.
        if (time - lastPublish < 0.033f) return
        lastPublish = time

        // Inverting the view matrix gives the camera pose. In column-major order the translation
        // is in 12..14, the X axis (right) is in 0..2 and the Z axis is in 8..10. Forward is -Z.
        Matrix.invertM(model2, 0, view, 0)
        val camX = model2[12]; val camY = model2[13]; val camZ = model2[14]
        var fx = -model2[8]; var fz = -model2[10]
        // Forward and right are flattened onto the horizontal plane. When the camera looks almost
        // straight up or down, the length is at most 0.001, so the vector is left unnormalized
        // rather than divided by near zero.
        val fl = hypot(fx, fz); if (fl > 0.001f) { fx /= fl; fz /= fl }
        var rx = model2[0]; var rz = model2[2]
        val rl = hypot(rx, rz); if (rl > 0.001f) { rx /= rl; rz /= rl }

        val markers = ArrayList<ScreenMarker>()
        val radar = ArrayList<RadarBlip>()
        val windows = ArrayList<WindowMarker>()
        val tmp = FloatArray(3)
        for (o in objects) {
            if (!anchorPos(o, tmp)) continue
            // поточна позиція з урахуванням зсуву glide
            val ox = tmp[0] + o.glideX
            val oy = tmp[1]
            val oz = tmp[2] + o.glideZ
            if (o.hideK > 0.5f) continue   // схований об'єкт не публікуємо
            if (o.window != null) {   // вікна: глибина в системі камери + проєкція на екран
                vtmp[0] = ox; vtmp[1] = oy; vtmp[2] = oz; vtmp[3] = 1f
                android.opengl.Matrix.multiplyMV(vout, 0, view, 0, vtmp, 0)
                // In eye space the camera looks down -Z, so depth is -z. Only windows between 0.15
                // m and 60 m are published.
                val d = -vout[2]
                if (d > 0.15f && d < 60f && project(ox, oy, oz))
                    windows.add(WindowMarker(o.id, projX, projY, d, o.scale))
            }
            // мітка над верхом об'єкта; для TAG — у самій точці прив'язки
            val top = if (o.kind == ObjKind.TAG) 0f else o.maxY * o.scale + 0.06f
            val dx = ox - camX; val dz = oz - camZ
            // The radar uses camera-relative horizontal coordinates. For an object 3 m ahead and 1
            // m to the right, the blip is (1, 3).
            radar.add(RadarBlip(dx * rx + dz * rz, dx * fx + dz * fz, o.kind))
            if (project(ox, oy + top, oz)) {
                val dist = sqrt(dx * dx + dz * dz + (oy - camY) * (oy - camY))
                markers.add(ScreenMarker(o.id, o.kind, o.title, o.subtitle, projX, projY, dist))
            }
        }

        // мітки друзів над їхніми аватарами; у темряві не показуємо
        val friendMarkers = ArrayList<FriendMarker>()
        if (!dark) {
            // Without a known floor, the floor is assumed to be 1.4 m below the camera. Labels sit
            // 2.05 m above it.
            val fy = if (vrFloor.isNaN()) camY - 1.4f else vrFloor
            for (fr in ctl.friends) {
                val p = avatarPos[fr.id] ?: continue
                if (project(p[0], fy + 2.05f, p[1])) {
                    friendMarkers.add(FriendMarker(fr.id, fr.name, fr.emoji, fr.mood, fr.distanceM, projX, projY))
                }
            }
        }

        // геомаркери (POI): азимут → точка далеко на тому напрямку, проєкція через існуючу матрицю
        val poiMarkers = ArrayList<PoiMarker>()
        var compass: Float? = ctl.compassHeading
        // The heading correction and POI markers are only used once offN exceeds 3. Until then,
        // poiMarkers stays empty.
        val hasView = offN > 3
        if (hasView) {
            // азимут: у темряві — з напрямку погляду, інакше — yaw камери
            val yaw = if (dark) Math.toDegrees(atan2(fx.toDouble(), (-fz).toDouble())) else cameraYawDeg(camera)
            // When no yaw is available, compass keeps ctl.compassHeading.
            if (yaw != null) {
                // The double modulo keeps negative sums in [0, 360), so -30 becomes 330.
                compass = (((headingOffset + yaw) % 360 + 360) % 360).toFloat()
            }
            for (poi in ctl.poiGeo) {
                // Subtracting headingOffset turns an azimuth into a world yaw. Bearing 0 maps to
                // -Z, matching atan2(fx, -fz) below.
                val rad = Math.toRadians((poi.bearingDeg - headingOffset).toDouble())
                val odx = sin(rad).toFloat(); val odz = -cos(rad).toFloat()
                val d = 20f
                // підйом над обрієм за відстанню до POI, обмежений 0.45 рад
                val elev = minOf(kotlin.math.atan(25.0 / maxOf(poi.distanceM.toDouble(), 40.0)), 0.45)
                // The marker is placed 20 m out along the bearing and raised tan(elev)·20. At 100
                // m this is about 5 m above the camera.
                val oy = camY + kotlin.math.tan(elev).toFloat() * d
                if (project(camX + odx * d, oy, camZ + odz * d)) {
                    poiMarkers.add(PoiMarker(poi.id, projX, projY, poi.distanceM))
                }
            }
        }

        // підказка пошуку площин — лише під час розміщення або сканування не з рук, поки площин немає
        val note = if (dark) darkHint(camera)
            else if ((mode != ArMode.PLACING && (mode != ArMode.SCAN_SETUP || scanHandheld)) || planesFound) null
            else "Повільно поводіть телефоном, щоб знайти поверхні"
        val info = objInfo()
        ctl.update { it.copy(
            markers = markers, radar = radar, heading = compass, note = note,
            friendMarkers = friendMarkers, poiMarkers = poiMarkers, showAll = !dark, dark = dark,
            coverage = if (it.coverage.indices.all { i -> it.coverage[i] == acc.coverage[i] }) it.coverage else acc.coverage.toList(),
            count = acc.count,
            mode = mode, planesFound = planesFound,
            selected = selectedId,
            info = info,
            windows = windows,
            headingReady = headingReady,
            focalPx = proj[5] * viewH / 2f,   // фокусна відстань у пікселях (fy)
            geoAccuracyM = if (headingReady) fusion.accuracyM?.toFloat() else null,
            nearPosts = nearPosts,
            hud = if (dark) null else navHud,
        ) }
    }

    // кеш списку об'єктів для UI: перебудовується лише при зміні objVersion
    private var pubObjVersion = -1
    private var cachedInfo: List<ObjInfo> = emptyList()
    private fun objInfo(): List<ObjInfo> {
        // objVersion must be bumped on every change to objects, or the UI keeps the stale
        // cachedInfo.
        if (pubObjVersion != objVersion) {
            pubObjVersion = objVersion
            cachedInfo = objects.map {
                ObjInfo(
                    it.id, it.kind, it.title, it.subtitle, it.refId, it.holoTarget > 0.5f,
                    it.postId, it.editable, it.window, it.anim, it.hideTarget
                )
            }
        }
        return cachedInfo
    }

    // reusable temp buffers для world→eye (без per-call allocation)
    private val vtmp = FloatArray(4)
    private val vout = FloatArray(4)

    /** Підказка за причиною збою трекінгу ARCore для темного режиму. */
    private fun darkHint(camera: Camera): String {
        val reason = camera.trackingFailureReason
        return when (reason) {
            TrackingFailureReason.EXCESSIVE_MOTION ->
                "Рухайте телефон повільніше"
            TrackingFailureReason.INSUFFICIENT_LIGHT ->
                "Темно — об'єкти тримаються за гіроскопом. Увімкніть світло чи ліхтарик \uD83D\uDD26"
            TrackingFailureReason.INSUFFICIENT_FEATURES -> {
                "Наведіть камеру на предмети з візерунком, а не на однотонну стіну"
            }
            else ->
                "AR заново оглядає простір — повільно поводіть телефоном"
        }
    }

    /** Стан UI, коли ARCore не трекає: підказка за причиною, мітки порожні (не частіше ніж раз на 100 мс). */
    private fun publishNotTracking(camera: Camera, time: Float) {
        if (time - lastPublish < 0.1f) return
        lastPublish = time
        // This when has no else branch, so it must cover every TrackingFailureReason value.
        val note = when (camera.trackingFailureReason) {
            TrackingFailureReason.EXCESSIVE_MOTION ->
                "Рухайте телефон повільніше"
            TrackingFailureReason.INSUFFICIENT_LIGHT ->
                "Замало світла для AR — увімкніть світло чи ліхтарик \uD83D\uDD26; дописи поруч — мітками за компасом"
            TrackingFailureReason.INSUFFICIENT_FEATURES ->
                "Наведіть камеру на поверхню з текстурою"
            TrackingFailureReason.NONE ->
                "Ініціалізація AR — повільно поводіть телефоном"
            TrackingFailureReason.BAD_STATE ->
                "Помилка трекінгу — перезапустіть AR-режим"
            TrackingFailureReason.CAMERA_UNAVAILABLE ->
                "Камера недоступна"
        }
        val info = objInfo()
        ctl.update { it.copy(note = note, heading = ctl.compassHeading, markers = emptyList(),
            poiMarkers = emptyList(), showAll = false, dark = false, mode = mode,
            selected = selectedId, info = info, windows = emptyList(),
            hud = null)
        }
    }

    companion object {
        // кола знизу й згори (48 сегментів) + 12 вертикальних ребер, пари вершин — відрізки
        private fun unitCylinder(): FloatArray {
            val seg = 48
            val v = ArrayList<Float>()
            for (y in floatArrayOf(0f, 1f)) {
                for (i in 0 until seg) {
                    val a0 = 2.0 * Math.PI * i / seg; val a1 = 2.0 * Math.PI * (i + 1) / seg
                    v.addAll(listOf(cos(a0).toFloat(), y, sin(a0).toFloat(), cos(a1).toFloat(), y, sin(a1).toFloat()))
                }
            }
            for (i in 0 until 12) {
                val a = 2.0 * Math.PI * i / 12
                v.addAll(listOf(cos(a).toFloat(), 0f, sin(a).toFloat(), cos(a).toFloat(), 1f, sin(a).toFloat()))
            }
            return v.toFloatArray()
        }
        /**
         * This gives seg segments of 2 vertices each in the y = 0 plane, 6 floats per segment.
         */
        private fun circle(seg: Int): FloatArray { val v = FloatArray(seg * 6); for (i in 0 until seg) { val a0 = 2.0 * Math.PI * i / seg; val a1 = 2.0 * Math.PI * (i+1) / seg
            v[i*6] = cos(a0).toFloat(); v[i*6+1] = 0f; v[i*6+2] = sin(a0).toFloat()
            v[i*6+3] = cos(a1).toFloat(); v[i*6+4] = 0f; v[i*6+5] = sin(a1).toFloat() }; return v }
    }
}
