package ua.norsaro.arspace.ar

import android.opengl.GLSurfaceView
import com.google.ar.core.Camera
import com.google.ar.core.Plane
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import ua.norsaro.arspace.ar.gl.EffectsRenderer
import ua.norsaro.arspace.ar.gl.GpuPoints
import ua.norsaro.arspace.ar.gl.LineRenderer
import ua.norsaro.arspace.ar.gl.PointRenderer
import ua.norsaro.arspace.ar.gl.PointStyle
import ua.norsaro.arspace.data.Geo
import ua.norsaro.arspace.data.LatLon
import ua.norsaro.arspace.scan.ScanAccumulator
import ua.norsaro.arspace.scan.ScanVolume
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class ArRenderer(private val ctl: ArController) : GLSurfaceView.Renderer {

    private lateinit var acc: ScanAccumulator
    private lateinit var fusion: GeoFusion

    // зсув між курсом камери ARCore та компасом, градуси
    private var headingOffset = 0f

    private var navHud: NavHud? = null
    private var arrivedNotified: NavTarget? = null   // дзвінок лише один раз
    private var camX = 0f; private var camY = 0f; private var camZ = 0f

    private lateinit var pointR: PointRenderer
    private lateinit var lineR: LineRenderer
    private lateinit var fx: EffectsRenderer
    private var viewW = 1; private var viewH = 1
    private lateinit var proj: FloatArray
    private lateinit var view: FloatArray
    private lateinit var vp: FloatArray
    private lateinit var model2: FloatArray
    private lateinit var mvp: FloatArray
    private val identity = FloatArray(16)
    private lateinit var tmp4: FloatArray
    private lateinit var out4: FloatArray
    private var gen = 0
    private var volume: ScanVolume? = null

    private var floorY: Float? = null                   // найнижча знайдена підлога
    private val objects = ArrayList<PlacedObj>()
    private lateinit var mode: ArMode
    private val planeDots = GpuPoints()
    private lateinit var planeLines: FloatArray
    private var planeLineVerts = 0
    private var planesFound = false
    private lateinit var planeM: FloatArray

    private lateinit var style: PointStyle

    // точки й контури відстежуваних площин; заодно оновлює висоту підлоги
    private fun rebuildPlanes(s: Session) {
        planeDots.clear(); planeLineVerts = 0
        var any = false
        var bestFloor: Float? = null
        for (p in s.getAllTrackables(Plane::class.java)) {
            // Planes merged into another are skipped so the same area isn't drawn twice.
            if (p.trackingState != TrackingState.TRACKING || p.subsumedBy != null) continue
            any = true
            if (p.type == Plane.Type.HORIZONTAL_UPWARD_FACING) {
                val py = p.centerPose.ty()
                // A floor is an upward plane 0.6–2.2 m below the camera, and the lowest one wins.
                // If none qualifies this pass, floorY keeps its last value.
                if (py < camY - 0.6f && py > camY - 2.2f &&
                    (bestFloor == null || py < bestFloor)) bestFloor = py
            }
            val poly = p.polygon                    // [x,z] пар у локальному просторі плейну
            // The buffer holds x,z pairs, so the vertex count is limit/2. Fewer than 3 vertices
            // enclose no area.
            val n = poly.limit() / 2
            if (n < 3) continue
            // bounds + перевірка «точка в полі» -> заливка + контур
            val xs = FloatArray(n); val zs = FloatArray(n)
            var minx = Float.MAX_VALUE; var maxx = -Float.MAX_VALUE
            var minz = Float.MAX_VALUE; var maxz = -Float.MAX_VALUE
            for (i in 0 until n) {
                xs[i] = poly.get(i * 2); zs[i] = poly.get(i * 2 + 1)
                minx = min(minx, xs[i]); maxx = max(maxx, xs[i])
                minz = min(minz, zs[i]); maxz = max(maxz, zs[i])
            }
            p.centerPose.toMatrix(planeM, 0)
            // контур — лінії між сусідніми вершинами
            for (i in 0 until n) {
                // Wraps to vertex 0 so the outline closes.
                val j = (i + 1) % n
                addPlaneLine(xs[i], zs[i], xs[j], zs[j])
            }
            // заливка — сітка по bbox, фільтр «точка в полі» (ray-casting)
            val step = 0.10f
            var gx = minx
            // The 9000-dot cap is checked per column, so it can be slightly exceeded. Planes
            // reached after the cap still get outlines but no fill.
            while (gx <= maxx && planeDots.count < 9000) {
                var gz = minz
                while (gz <= maxz) {
                    if (inPoly(gx, gz, xs, zs)) {
                        // локальна → світова: (gx,gz) у плоскій площині
                        val wx = planeM[0]*gx + planeM[8]*gz + planeM[12]
                        val wy = planeM[1]*gx + planeM[9]*gz + planeM[13]
                        val wz = planeM[2]*gx + planeM[10]*gz + planeM[14]
                        planeDots.add(wx, wy, wz, 0.55f, 0.85f, 1f)
                    }
                    gz += step
                }
                gx += step
            }
        }
        planesFound = any
        if (bestFloor != null) floorY = bestFloor
    }

    private fun addPlaneLine(x1: Float, z1: Float, x2: Float, z2: Float) {
        // Doubles the buffer when the next two vertices (6 floats) would not fit.
        if ((planeLineVerts + 2) * 3 > planeLines.size)
            planeLines = planeLines.copyOf(planeLines.size * 2)
        val m = planeM
        var o = planeLineVerts * 3
        planeLines[o++] = m[0]*x1 + m[8]*z1 + m[12]; planeLines[o++] = m[1]*x1 + m[9]*z1 + m[13]; planeLines[o++] = m[2]*x1 + m[10]*z1 + m[14]
        planeLines[o++] = m[0]*x2 + m[8]*z2 + m[12]; planeLines[o++] = m[1]*x2 + m[9]*z2 + m[13]; planeLines[o++] = m[2]*x2 + m[10]*z2 + m[14]
        planeLineVerts += 2
    }

    private fun inPoly(x: Float, z: Float, xs: FloatArray, zs: FloatArray): Boolean {
        var inside = false
        var j = xs.size - 1
        for (i in xs.indices) {
            // The half-open test counts a vertex on the ray once, and it guarantees zs[i] !=
            // zs[j], so the division is safe.
            if (((zs[i] > z) != (zs[j] > z)) &&
                (x < (xs[j] - xs[i]) * (z - zs[i]) / (zs[j] - zs[i]) + xs[i])) inside = !inside
            j = i
        }
        return inside
    }

    private fun drawPlanes(t: Float, ppu: Float) {
        style.holo = 0f; style.progress = 1f; style.opacity = 0.80f
        style.worldSize = 0.012f; style.scanGlow = 0f; style.minY = 0f; style.maxY = 1f
        style.additive = true
        pointR.draw(planeDots, identity, view, proj, style, t, ppu, 1f, gen)
        lineR.drawDynamic(planeLines, planeLineVerts, vp, 1f, 1f, 1f, 0.30f, true, 2f)
    }

    // ═══ НАВІГАЦІЯ ДО ЦІЛІ ═══════════════════════════════════════════════

    private fun cameraYawDeg(camera: Camera): Double? {
        val fzx = camera.displayOrientedPose.zAxis
        // The camera looks along its pose's −Z axis, so forward is the negated zAxis.
        val fx = -fzx[0]; val fz = -fzx[2]
        val hl = hypot(fx.toDouble(), fz.toDouble()).toFloat()
        // A horizontal part of the unit forward vector below 0.35 means a pitch steeper than about
        // 70°, where yaw swings wildly.
        if (hl < 0.35f) return null              // погляд майже вертикальний — напрямок невизначений
        // Yaw is clockwise from −Z: facing −Z gives 0°, facing +X gives 90°.
        return Math.toDegrees(atan2(fx.toDouble(), -fz.toDouble()))
    }

    private fun drawNav(camera: Camera, t: Float, ppu: Float) {
        val tgt = ctl.navTarget
        if (tgt == null) { navHud = null; arrivedNotified = null; return }

        val accM = if (getHeadingReady()) fusion.accuracyM else null
        val target = LatLon(tgt.lat, tgt.lon)
        var precise = false
        var tExo = Float.NaN; var tEzo = Float.NaN
        // три режими: заякорений об'єкт (SLAM) > ENU від гео-фюжн > сирий GPS-фікс
        val anchorObj = tgt.postId?.let { pid ->
            objects.firstOrNull {
                it.postId == pid && it.anchor.trackingState == TrackingState.TRACKING
            }
        }
        val ce: Double; val cn: Double
        when {
            // Anchor mode also needs the heading, since worldToEnu uses headingOffset.
            anchorObj != null && getHeadingReady() -> {
                val pose = anchorObj.anchor.pose
                tExo = pose.tx() + anchorObj.glideX
                tEzo = pose.tz() + anchorObj.glideZ
                val enu = GeoFusion.worldToEnu(tExo - camX, tEzo - camZ, headingOffset)
                ce = enu[0]; cn = enu[1]
                precise = true
            }
            accM != null -> {
                val local = fusion.toLocal(target) ?: return
                val co = GeoFusion.worldToEnu(camX, camZ, headingOffset)
                ce = local[0] - co[0]; cn = local[1] - co[1]
                // Fused position counts as precise only within 50 m accuracy.
                precise = accM <= 50.0
                val w = geoToWorld(target)
                if (w != null) { tExo = w[0]; tEzo = w[1] }
            }
            else -> {
                val fr = freshFix()
                if (fr == null) { navHud = null; return }
                val d = Geo.distance(fr, target)
                val b = Math.toRadians(Geo.bearing(fr, target))
                // East = d·sin(bearing) and north = d·cos(bearing). A bearing of 90° puts all of d
                // east.
                ce = sin(b) * d; cn = d * cos(b)
            }
        }
        val dist = hypot(ce, cn)
        val bearingDeg = Geo.norm(Math.toDegrees(atan2(ce, cn)))

        // курс: ARCore + зсув, коли зсув уже усталився, інакше компас
        val camYaw = cameraYawDeg(camera)
        val heading: Double? = when {
            // ARCore yaw plus offset is used only after at least 4 offset samples. Before that, or
            // when looking straight up or down, the compass is used.
            offN > 3 && camYaw != null -> camYaw + headingOffset
            else -> ctl.compassHeading?.toDouble()
        }
        val relDeg = if (heading != null) Geo.delta(heading, bearingDeg).toFloat() else 0f
        // Arrival radius is 4 m for an anchored object and 8 m for GPS-based positions.
        val arrived = dist < if (anchorObj != null) 4.0 else 8.0
        navHud = NavHud(dist, relDeg, arrived, precise)

        if (arrived && arrivedNotified != tgt) {
            arrivedNotified = tgt
            ctl.emit(ArEvent.Message("📍 Ви на місці! «${tgt.title}» — роздивіться довкола"))
        }

        // -- самі фічі --
        if (offN <= 3) return
        val up = GeoFusion.enuToWorld(ce, cn, headingOffset)
        var ux = up[0].toFloat(); var uz = up[1].toFloat()
        val ul = hypot(ux.toDouble(), uz.toDouble()).toFloat()
        if (ul < 0.001f) return
        ux /= ul; uz /= ul
        // (px,pz) is the direction rotated 90° in the horizontal plane and gives the chevron arms.
        val px = -uz; val pz = ux
        // Without a floor, the arrows go 1.4 m below the camera. They are kept in the same 0.6–2.2
        // m band and lifted 3 cm above it.
        val fYc = (floorY ?: (camY - 1.4f)).coerceIn(camY - 2.2f, camY - 0.6f)
        val fY = fYc + 0.03f
        navDots.clear()

        if (!arrived) {
            val spacing = 1.1f; val startS = 0.9f
            // Chevrons stop 0.6 m short of the target and never go past 11 m.
            val maxS = min(dist.toFloat() - 0.6f, 11f)
            // Shifting the start by t·1.3 mod 1.1 makes the chevrons slide toward the target at
            // 1.3 m/s.
            var s = startS + ((t * 1.3f) % spacing)
            while (s < maxS) {
                // Chevrons fade in over the first 0.8 m and fade to zero at 12 m.
                val fade = ((s - startS) / 0.8f).coerceIn(0f, 1f) *
                    (1f - s / 12f).coerceIn(0f, 1f)
                if (fade > 0.02f) chevron(navDots, camX + ux * s, fY, camZ + uz * s,
                    ux, uz, px, pz, 0.34f, 0.20f * fade, 1.00f * fade, 0.75f * fade)
                s += spacing
            }
            val fzz = camera.displayOrientedPose.zAxis
            var hx = -fzz[0]; var hz = -fzz[2]; val hl2 = hypot(hx.toDouble(), hz.toDouble()).toFloat()
            if (hl2 > 0.001f) {
                hx /= hl2; hz /= hl2
                val bob = 0.03f * sin(t * 3f)
                // The hint arrow floats 1.5 m ahead, 0.42 m below eye level, bobbing ±3 cm.
                val dx2 = camX + hx * 1.5f; val dz2 = camZ + hz * 1.5f; val dy2 = camY - 0.42f + bob
                line(navDots, dx2 - ux*0.22f, dy2, dz2 - uz*0.22f, dx2 + ux*0.12f, dy2,
                    dz2 + uz*0.12f, 1.00f, 0.80f, 0.20f)
                chevron(navDots, dx2 + ux*0.08f, dy2, dz2 + uz*0.08f, ux, uz, px, pz,
                    0.16f, 1.00f, 0.80f, 0.20f)
            }
        }
        if (navDots.count > 0) {
            style.holo = 0f; style.progress = 1f; style.scanGlow = 0f; style.minY = 0f; style.maxY = 1f
            style.additive = true; style.worldSize = 0.100f; style.opacity = 0.28f
            // The first pass draws large faint dots as a glow. The second draws small bright cores
            // over them.
            pointR.draw(navDots, identity, view, proj, style, t, ppu, 1f, gen)
            style.worldSize = 0.035f; style.opacity = 1f
            pointR.draw(navDots, identity, view, proj, style, t, ppu, 1f, gen)
        }

        // маяк над ціллю, коли відома її позиція у світі
        if (!tExo.isNaN() && dist < 500.0) {
            beaconDots.clear()
            // Beacon height is 30% of the distance, kept within 3–40 m: 50 m gives 15 m, and 200 m
            // gives 40 m.
            val bh = (0.3 * dist).toFloat().coerceIn(3f, 40f)
            val pulse = 0.65f + 0.35f * sin(t * 3f)
            for (seg in 0..40) {
                val fr = seg / 40f
                // Brightness falls to zero at the top of the beacon.
                val a = (1f - fr) * pulse
                beaconDots.add(tExo, fY + bh * fr, tEzo, 1f * a, 0.77f * a, 0.24f * a)
            }
            val rr = if (arrived) 0.8f + 0.2f * sin(t * 4f) else 1.2f
            for (i in 0 until 36) {
                val ang = i / 36f * (2f * Math.PI.toFloat())
                beaconDots.add(tExo + rr * cos(ang), fY, tEzo + rr * sin(ang),
                    1f * pulse, 0.77f * pulse, 0.24f * pulse)
            }
            style.holo = 0f; style.progress = 1f; style.scanGlow = 0f; style.minY = 0f; style.maxY = 1f
            style.additive = true
            // Dot size grows with distance so a far beacon stays visible: 100 m gives 1.2.
            style.worldSize = max(0.12f, dist.toFloat() * 0.012f); style.opacity = 0.9f
            pointR.draw(beaconDots, identity, view, proj, style, t, ppu, 1f, gen)
        }
    }

    private fun chevron(o: GpuPoints, cx: Float, y: Float, cz: Float, ux: Float, uz: Float,
                        px: Float, pz: Float, half: Float, r: Float, g: Float, b: Float) {
        // The tip is 0.65·half ahead and the arm bases 0.5·half behind, each offset ±half
        // sideways.
        val tx = cx + ux * half * 0.65f; val tz = cz + uz * half * 0.65f
        val bx = cx - ux * half * 0.50f; val bz = cz - uz * half * 0.50f
        line(o, bx + px*half, y, bz + pz*half, tx, y, tz, r, g, b)
        line(o, bx - px*half, y, bz - pz*half, tx, y, tz, r, g, b)
    }

    private fun line(o: GpuPoints, x0: Float, y0: Float, z0: Float, x1: Float, y1: Float, z1: Float,
                     r: Float, g: Float, b: Float) {
        val L = sqrt(((x1-x0)*(x1-x0) + (y1-y0)*(y1-y0) + (z1-z0)*(z1-z0)).toDouble()).toFloat()
        // One dot every 2 cm, with 2–60 segments, so lines over 1.2 m get sparser. The loop adds
        // n+1 dots.
        val n = (L / 0.020f).toInt().coerceIn(2, 60)
        for (i in 0..n) {
            val fr = i.toFloat() / n
            o.add(x0 + (x1-x0)*fr, y0 + (y1-y0)*fr, z0 + (z1-z0)*fr, r, g, b)
        }
    }

    private fun drawVolume(t: Float, ppu: Float) {
        val v = volume ?: return
        // лінії циліндра об'єму
        android.opengl.Matrix.setIdentityM(model2, 0)
        android.opengl.Matrix.translateM(model2, 0, v.x, v.y, v.z)
        // The unit cylinder is scaled by radius in x and z and by height in y.
        android.opengl.Matrix.scaleM(model2, 0, v.r, v.h, v.r)
        android.opengl.Matrix.multiplyMM(mvp, 0, vp, 0, model2, 0)
        val k = (0.5f + 0.25f * sin(t * 3f))
        if (mode == ArMode.SCANNING) {
            lineR.drawDynamic(unitCyl, unitCyl.size / 3, mvp, 0.30f, 0.95f, 0.60f, k, true, 2.5f)
        } else {
            lineR.drawDynamic(unitCyl, unitCyl.size / 3, mvp, 0.35f, 0.80f, 1f, k + 0.2f, true, 2.5f)
        }
        // шкала покриття по периметру — точки (зелений=готово, сірий=ні)
        var mask = 0
        for (s in 0 until acc.sectors) if (acc.coverage[s]) mask = mask or (1 shl s)
        // The ring is rebuilt only when coverage or the cylinder's position or radius changes.
        val key = "$mask:${v.x}:${v.z}:${v.r}:${v.y}"
        if (key != ringKey) {
            ringKey = key
            ringDots.clear()
            val per = 6
            for (sec in 0 until acc.sectors) {
                val done = acc.coverage[sec]
                for (j in 0 until per) {
                    // Six dots per sector, each centred in its slot. Sector 0 starts at −π.
                    val a = -Math.PI + 2 * Math.PI * ((sec + (j + 0.5)/per) / acc.sectors)
                    // The ring sits 5 cm outside the cylinder and 5 mm above its base.
                    val rr = v.r + 0.05f
                    val x = v.x + cos(a).toFloat() * rr
                    val z = v.z + sin(a).toFloat() * rr
                    if (done) ringDots.add(x, v.y + 0.005f, z, 0.20f, 0.95f, 0.55f)
                    else ringDots.add(x, v.y + 0.005f, z, 0.55f, 0.65f, 0.80f)
                }
            }
        }
        style.holo = 0f; style.progress = 1f; style.opacity = 1f; style.worldSize = 0.020f
        style.scanGlow = 0f; style.minY = 0f; style.maxY = 1f; style.additive = true
        pointR.draw(ringDots, identity, view, proj, style, t, ppu, 1f, gen)
    }

    private val ringDots = GpuPoints()
    private var ringKey: String? = null
    private lateinit var unitCyl: FloatArray
    private val navDots = GpuPoints()
    private val beaconDots = GpuPoints()

    // ═══ КОРЕКЦІЯ КУРСУ ═════════════════════════════════════════════════

    // згладжений зсув «компас − ARCore»: середні sin/cos, кількість вимірів, викиди поспіль
    private var offS = 0.0
    private var offC = 0.0
    private var offN = 0
    private var offOutliers = 0

    private fun updateHeading(camera: Camera) {
        val compass = ctl.compassHeading ?: return
        val camYaw = cameraYawDeg(camera) ?: return
        val measured = compass - camYaw

        // викиди ігноруємо, доки їх не набереться 90 поспіль
        if (offN > 150 && abs(Geo.delta(headingOffset.toDouble(), measured)) > 25) {
            // From the 90th outlier in a run on, each outlier is averaged in until a normal
            // reading resets the run.
            if (++offOutliers < 90) return
        } else offOutliers = 0

        // ковзне середнє по sin/cos, щоб коректно усереднювати кути
        val rad = Math.toRadians(measured)
        // Gain drops as samples build up: 0.20 for the first 30 so the offset converges fast, then
        // 0.020 up to 150, then 0.004 for a steady value.
        val k = when { offN < 30 -> 0.20; offN < 150 -> 0.020; else -> 0.004 }
        // The first reading seeds sin/cos directly, so the starting 0,0 state doesn't pull the
        // average.
        if (offN == 0) { offS = sin(rad); offC = cos(rad) }
        else { offS = offS * (1 - k) + sin(rad) * k; offC = offC * (1 - k) + cos(rad) * k }
        offN++
        headingOffset = Math.toDegrees(atan2(offS, offC)).toFloat()
    }

    private var projX = 0f; private var projY = 0f
    private fun project(x: Float, y: Float, z: Float): Boolean {
        tmp4[0] = x; tmp4[1] = y; tmp4[2] = z; tmp4[3] = 1f
        android.opengl.Matrix.multiplyMV(out4, 0, vp, 0, tmp4, 0)
        // w ≤ 0.01 means the point is at or behind the camera, where dividing by w would mirror or
        // blow up.
        if (out4[3] <= 0.01f) return false
        val ndcX = out4[0] / out4[3]; val ndcY = out4[1] / out4[3]
        projX = (ndcX + 1f) / 2f * viewW
        // NDC y points up and screen y points down, hence the flip.
        projY = (1f - ndcY) / 2f * viewH
        // An 80 px margin lets points just outside the edges still count as on screen.
        return projX > -80 && projX < viewW + 80 && projY > -80 && projY < viewH + 80
    }

}
