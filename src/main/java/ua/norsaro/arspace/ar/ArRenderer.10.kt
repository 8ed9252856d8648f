package ua.norsaro.arspace.ar

import android.opengl.GLSurfaceView
import com.google.ar.core.Anchor
import com.google.ar.core.Camera
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import ua.norsaro.arspace.ar.gl.GpuPoints
import ua.norsaro.arspace.data.Geo
import ua.norsaro.arspace.data.LatLon
import ua.norsaro.arspace.scan.Affine
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.abs

class ArRenderer(
    private val ctl: ArController,
) : GLSurfaceView.Renderer {

    private val view = FloatArray(16)
    private var viewW = 1; private var viewH = 1
    private var camX = 0f; private var camY = 0f; private var camZ = 0f
    private var projX = -1f; private var projY = -1f
    private var viewToTex: Affine? = null
    private var depth: DepthSampler? = null
    private var floorY: Float? = null
    private var selectedId: Long? = null
    private var objVersion = 0


    private val objects = ArrayList<PlacedObj>()
    private var nextId = 1L
    private var lastFix: GeoFix? = null


    // GPS↔ARCore зливка
    private val fusion = GeoFusion()
    private var headingOffset = 0f
    private var offN = 0

    // кільцевий буфер камера(world XZ)↔час для ретро-прив'язки GPS-фіксів.
    private var poseN = 0
    /**
     * This is a ring of 128 snapshots. poseHead is the next slot to write, and poseN counts filled
     * slots up to 128.
     */
    private val poseT = LongArray(128)
    private val poseX = FloatArray(128)
    private val poseZ = FloatArray(128)
    private var poseHead = 0

    // --- авторозміщення «допис поруч» за GPS ---
    private val geoPosts = LinkedHashMap<String, PostSpec>()
    private val dismissedPosts = HashSet<String>()
    private var nearPosts: Map<String, NearPost> = emptyMap()
    private var lastGeoEval = -10f
    private var autoHereNotified = false
    private var autoSlot = 0

    // об'єкт-хмара точок: габарити й радіус беремо з самих точок (x,y,z + 3 значення на точку)
    private fun pointsObj(
        kind: ObjKind, anchor: Anchor, title: String, subtitle: String, gpu: FloatArray,
        pointSize: Float, scale: Float, yaw: Float,
    ): PlacedObj {
        // The bounds start at opposite extremes, so an empty cloud leaves x0 > x1, which the check
        // below detects.
        var x0 = Float.MAX_VALUE; var y0 = Float.MAX_VALUE; var z0 = Float.MAX_VALUE
        var x1 = -Float.MAX_VALUE; var y1 = -Float.MAX_VALUE; var z1 = -Float.MAX_VALUE
        var r = 0f
        var i = 0
        // Each point takes 6 floats, and a trailing group shorter than 6 is ignored. r is the
        // largest horizontal distance from the anchor's vertical axis.
        while (i + 5 < gpu.size) {
            val x = gpu[i]; val y = gpu[i + 1]; val z = gpu[i + 2]
            x0 = min(x0, x); x1 = max(x1, x)
            y0 = min(y0, y); y1 = max(y1, y)
            z0 = min(z0, z); z1 = max(z1, z)
            r = max(r, sqrt(x * x + z * z))
            i += 6
        }
        // порожня хмара — малий куб за замовчуванням
        if (x0 > x1) { x0 = -0.05f; x1 = 0.05f; y0 = 0f; y1 = 0.1f; z0 = -0.05f; z1 = 0.05f }
        val id = nextId++
        val points = GpuPoints(1).apply { setAll(gpu) }
        // The radius is floored at 0.05 m, so a single point or points on the axis still give a
        // nonzero size.
        return PlacedObj(
            id, kind, anchor, title, subtitle, null, points, null,
            x0, x1, y0, y1, z0, z1, max(r, 0.05f), pointSize, scale, yaw,
        ).apply {
            holo = 0f
            holoTarget = 0f
            holoAuto = false
        }
    }

    private fun recordPose() {
        poseT[poseHead] = android.os.SystemClock.elapsedRealtimeNanos()
        poseX[poseHead] = camX; poseZ[poseHead] = camZ
        // The head wraps at 128, so once the ring is full each record overwrites the oldest
        // snapshot.
        poseHead = (poseHead + 1) % 128
        if (poseN < 128) poseN++
    }

    private fun poseAt(t: Long): FloatArray? {
        if (poseN == 0) return null
        // беремо найближчий знімок у зайнятій частині буфера
        var best = -1; var bestD = Long.MAX_VALUE
        for (k in 0 until poseN) {
            // k = 0 is the newest snapshot at poseHead - 1. Adding 128 keeps the index
            // non-negative before the modulo.
            val i = ((poseHead - 1 - k) + 128) % 128
            val d = abs(poseT[i] - t)
            if (d < bestD) { bestD = d; best = i }
        }
        // фікс старший за найновіший знімок і далекий від усіх знімків — пропускаємо
        val newest = poseT[((poseHead - 1) + 128) % 128]
        // A fix newer than every snapshot always gets the newest one, whatever the gap. An older
        // fix needs a snapshot within 0.7 s.
        if (t < newest && bestD > 700_000_000L) return null
        return floatArrayOf(poseX[best], poseZ[best])
    }

    private fun ingestFixes() {
        val now = android.os.SystemClock.elapsedRealtimeNanos()
        while (true) {
            // Drains the whole queue. lastFix is updated even before the heading is ready. Fusion
            // only gets fixes with a matching pose, and the age is passed in milliseconds.
            val f = ctl.fixes.poll() ?: return
            lastFix = f
            if (headingReady) {
                val p = poseAt(f.elapsedNanos) ?: continue
                val enu = GeoFusion.worldToEnu(p[0], p[1], headingOffset)
                fusion.add(f, enu[0], enu[1], (now - f.elapsedNanos) / 1_000_000L)
            }
        }
    }

    private fun freshFix(): LatLon? {
        val f = lastFix ?: return null
        // 60 s in nanoseconds.
        if (android.os.SystemClock.elapsedRealtimeNanos() - f.elapsedNanos > 60_000_000_000L) return null
        return LatLon(f.lat, f.lon)
    }

    // рівень пола під постом, якщо пол відомий і пост «біля пола»
    private fun floorUnder(elev: Float): Float? {
        val fy = floorY ?: return null
        // елев між 2.2 і 0.9 м нижче очей, а пол щонайменше на 0.5 м нижче камери
        if (elev !in -2.2f..-0.9f) return null
        if (!(fy < camY - 0.5f)) return null
        return fy
    }

    private fun roughFix(): GeoFix? {
        val f = lastFix ?: return null
        // This is stricter than freshFix: at most 20 s old and at most 150 m reported accuracy.
        if (android.os.SystemClock.elapsedRealtimeNanos() - f.elapsedNanos > 20_000_000_000L) return null
        return if (f.accuracyM <= 150) f else null
    }

    private fun roughRadius(): Double = if (ctl.depthEnabled) 300.0 else 200.0

    // показуємо все, крім відхилених користувачем
    private fun canShow(sp: PostSpec): Boolean =
        sp.id !in dismissedPosts

    // авторозміщення «тут» — лише для невіртуальних і не відхилених постів
    private fun canAutoHere(sp: PostSpec): Boolean =
        !sp.virtual && sp.id !in dismissedPosts

    // віртуальний пост — лише за точного GPS (≤50 м) і близько (≤40 м)
    private fun canShowVirtual(d: Double, acc: Double?): Boolean =
        acc != null && acc <= 50.0 && d <= 40.0

    private fun postY(elev: Float): Float =
        floorUnder(elev) ?: (camY + elev)

    // Авторозміщення поста у вільну точку перед камерою: перебираємо слоти напрямків
    // і відстаней по колу, пропускаючи ті, де глибина бачить стіну впритул.
    private fun placeHereAuto(session: Session, camera: Camera, sp: PostSpec, time: Float): Boolean {
        // куди повернена камера, у площині пола, XZ
        val t = camera.displayOrientedPose
        val za = t.zAxis
        var hx = -za[0]; var hz = -za[2]
        val hl = hypot(hx.toDouble(), hz.toDouble()).toFloat()
        // A camera looking straight up or down has no horizontal heading, so we fall back to world
        // -Z.
        if (hl < 1e-3f) { hx = 0f; hz = -1f } else { hx /= hl; hz /= hl }
        val y = if (sp.window != null)
            camY + 0.05f // трохи вище очей
        else floorUnder(sp.elev) ?: (camY - 0.35f)
        val dMid = if (sp.window != null) 2.0f else 1.8f
        // At most AUTO_ANGLES.size + 2 slots are tried per call. autoSlot keeps counting across
        // calls, so consecutive posts start at different slots.
        val nSlots = AUTO_ANGLES.size + 2
        for (k in 0 until nSlots) {
            val slot = autoSlot++
            val ang = AUTO_ANGLES[slot % AUTO_ANGLES.size]
            // The layer steps 0, 1, 2 after each full sweep of angles. With dMid 1.8 the distances
            // are 1.8, 2.4 and 3.0 m.
            val layer = (slot / AUTO_ANGLES.size) % 3
            val dist = dMid + layer * 0.6f
            val cs = cos(ang); val sn = sin(ang)
            // Rotates the heading (hx, hz) by ang in the XZ plane.
            val dx = hx * cs + hz * sn
            val dz = -hx * sn + hz * cs
            val free = freeDistance(camX + dx * dist, camY - 0.3f, camZ + dz * dist, )
            if (free != null && free < 0.9f) continue // та сторона — стіна впритул
            // With an obstacle nearer than the slot, stop 0.4 m short of it. For example, free 1.5
            // m and dist 1.8 m give 1.1 m.
            val d = if (free != null && free < dist + 0.3f) free - 0.4f else dist
            // A failed materialize ends the whole attempt without trying the remaining slots.
            val obj = materialize(session, sp, camX + dx * d, y, camZ + dz * d, time, byGps = true) ?: return false
            obj.autoHere = true
            spreadOut(session, obj)
            return true
        }
        return false
    }

    // Відстань від камери до перешкоди в напрямку точки (за глибиною), у метрах по XZ.
    // null — без глибини, точка за камерою або поза кадром.
    private fun freeDistance(x: Float, y: Float, z: Float): Float? {
        val d = depth ?: return null
        val map = viewToTex ?: return null
        // This is the negated camera-space z of the point, from the third row of the column-major
        // view matrix. It is positive in front of the camera.
        val camDepth = -(view[2] * x + view[6] * y + view[10] * z + view[14])
        if (camDepth < 0.2f) return null
        // project writes projX/projY, and the result must land inside the view.
        if (!project(x, y, z) || projX < 0f || projY < 0f || projX >= viewW || projY >= viewH) return null
        val real = d.nearestAround(map.x(projX, projY), map.y(projX, projY)) ?: return null
        // Scales the horizontal distance by measured over expected depth. A point 2 m away with
        // camDepth 2 and real 1 gives 1 m.
        return hypot(x - camX, z - camZ) * real / camDepth
    }

    private fun placeNear(session: Session, sp: PostSpec, x: Float, z: Float, time: Float) {
        val obj = materialize(session, sp, x, postY(sp.elev), z, time, byGps = true) ?: return
        spreadOut(session, obj)
    }

    // розсуваємо об'єкт від сусідів, якщо він з ними перекривається
    private fun spreadOut(session: Session, o: PlacedObj) {
        val pose = o.anchor.pose
        // The required clearance is at least 0.10 m whatever the object's size.
        val need = kotlin.math.max(footprint(o.radius, o.anim) * o.scale, 0.10f)
        val dn = Spacing.nudge(pose.tx(), pose.tz(), need, obstacles(o))
        if (dn[0] == 0f && dn[1] == 0f) return
        val nx = pose.tx() + dn[0]; val nz = pose.tz() + dn[1]
        // Nudge totals are kept only when the anchor actually moved.
        if (moveAnchor(session, o, nx, pose.ty(), nz)) { o.nudgeX += dn[0]; o.nudgeZ += dn[1] }
    }

    // Новий якір створюємо до detach старого; false — якщо якір створити не вдалося.
    private fun moveAnchor(session: Session, o: PlacedObj, x: Float, y: Float, z: Float): Boolean {
        // Creating first means a failed createAnchor leaves the old anchor attached and in use.
        val newA = try {
            session.createAnchor(Pose.makeTranslation(x, y, z))
        } catch (_: Exception) {
            return false
        }
        runCatching { o.anchor.detach() }
        o.anchor = newA
        return true
    }

    private fun geoToWorld(g: LatLon): FloatArray? {
        val loc = fusion.toLocal(g) ?: return null
        val w = GeoFusion.enuToWorld(loc[0], loc[1], headingOffset)
        return floatArrayOf(w[0].toFloat(), w[1].toFloat())
    }

    // новий список постів: прибираємо показані нередаговані пости, яких у списку вже нема
    private fun setPosts(cmd: ArCommand.ShowPosts) {
        val posts    = cmd.posts
        val idSet    = posts.mapTo(java.util.HashSet(posts.size * 2)) { it.id }
        // Editable objects and objects without a postId stay even when absent from the new list.
        val toRemove = objects.filter { !it.editable && it.postId != null && it.postId !in idSet }.toList()
        for (o in toRemove) { removeObj(o.id) }
        geoPosts.clear(); posts.forEach { geoPosts[it.id] = it }
        // Makes updateGeo run on the next call instead of waiting out the 0.5 s throttle.
        lastGeoEval = -10f
    }

    // Періодичний (≤2 рази/с) прохід по гео-постах: оновлення показаних, розміщення нових,
    // список постів поруч і уточнення гео-позиції власних постів.
    private fun updateGeo(session: Session, camera: Camera, time: Float) {
        if (time - lastGeoEval < 0.5f) return
        lastGeoEval = time
        val placedBefore = objects.count { it.autoHere }
        // acc stays null until the heading is ready, and until then posts go through the
        // viewer-fix branch below.
        val acc = if (headingReady) fusion.accuracyM else null
        val near = HashMap<String, NearPost>(geoPosts.size)
        val camEnu = GeoFusion.worldToEnu(camX, camZ, headingOffset)
        val viewer = freshFix()
        // Rough placement is used only without fusion accuracy and after offN exceeds 20.
        val rough = if (acc == null && offN > 20) roughFix() else null
        // At most 10 new placements happen per pass, and auto-here objects are capped at 50 in
        // total.
        var budget = 10
        var autoCount = placedBefore
        for (sp in geoPosts.values) {
            val shown = objects.firstOrNull { it.postId == sp.id }
            if (shown != null && !shown.editable) {
                if (shown.subtitle != sp.subtitle || shown.title != sp.title) {
                    shown.title = sp.title
                    shown.subtitle = sp.subtitle
                    objVersion++
                }
                val w = sp.window
                // A null window in the spec never clears a window already shown.
                if (w != null && shown.window != w) {
                    shown.window = w
                    objVersion++
                }
            }
            val target = LatLon(sp.lat, sp.lon)
            val loc = if (acc != null) fusion.toLocal(target) else null
            if (loc != null) {
                val de = loc[0] - camEnu[0]
                val dn = loc[1] - camEnu[1]
                val d = hypot(de, dn)
                // atan2(east, north) gives a compass bearing measured clockwise from north.
                near[sp.id] = NearPost(
                    sp.id, d, Geo.norm(Math.toDegrees(atan2(de, dn))),
                    shown != null && !shown.hideTarget,
                )
                val w = GeoFusion.enuToWorld(loc[0], loc[1], headingOffset)
                val wx = w[0].toFloat()
                val wz = w[1].toFloat()
                if (shown == null) {
                    if (budget > 0 && autoCount < 50 && canAutoHere(sp) &&
                        GeoFusion.placeHereAuto(d, acc, sp.accM?.toDouble(), sp.mine)
                    ) {
                        if (placeHereAuto(session, camera, sp, time)) {
                            budget--
                            autoCount++
                        }
                        // Once auto-here is chosen, nothing else is tried for this post in this
                        // pass, even if it failed.
                        continue
                    }
                    if (sp.virtual) {
                        if (budget > 0 && canShow(sp) && canShowVirtual(d, acc)) {
                            placeNear(session, sp, wx, wz, time)
                            budget--
                        }
                    } else if (budget > 0 && canShow(sp)) {
                        if (!GeoFusion.canPlace(d, acc, sp.mine) &&
                            !GeoFusion.canPlaceRough(d, acc, roughRadius())
                        ) continue
                        placeNear(session, sp, wx, wz, time)
                        budget--
                    }
                } else if (!shown.pinned) {
                    // вибраний не рухаємо; авторозміщений — лише за дуже точної зливки
                    if (shown.id != selectedId && (!shown.autoHere || (acc ?: Double.MAX_VALUE) <= 6.0)) {
                        glideTo(session, shown, wx, wz)
                    }
                }
            } else if (viewer != null) {
                val dv = Geo.distance(viewer, target)
                near[sp.id] = NearPost(
                    sp.id, dv, Geo.bearing(viewer, target),
                    shown != null && !shown.hideTarget,
                )
                val viewerAcc = lastFix?.accuracyM?.toDouble()
                if (shown == null && budget > 0 && autoCount < 50 && canAutoHere(sp) &&
                    GeoFusion.placeHereAuto(dv, viewerAcc, sp.accM?.toDouble(), sp.mine)
                ) {
                    if (placeHereAuto(session, camera, sp, time)) {
                        budget--
                        autoCount++
                    }
                    continue
                }
                // грубе розміщення: зсув від грубого фіксу до поста відкладаємо від позиції
                // камери в момент цього фіксу
                if (shown == null && rough != null && budget > 0 && canShow(sp) && !sp.virtual) {
                    val off = GeoFusion.enuOffset(rough.lat, rough.lon, target)
                    if (GeoFusion.canPlaceRough(hypot(off[0], off[1]), rough.accuracyM.toDouble(), roughRadius())) {
                        // Falls back to the current camera when no snapshot matches the fix time.
                        val cam = poseAt(rough.elapsedNanos) ?: floatArrayOf(camX, camZ)
                        val w = GeoFusion.enuToWorld(off[0], off[1], headingOffset)
                        placeNear(session, sp, cam[0] + w[0].toFloat(), cam[1] + w[1].toFloat(), time)
                        budget--
                    }
                }
            }
        }
        nearPosts = near
        // This message is emitted at most once per renderer.
        if (autoCount > placedBefore && !autoHereNotified) {
            autoHereNotified = true
            ctl.emit(
                ArEvent.Message(
                    "Дописи поруч уже тут, перед вами 👀 GPS у приміщенні грубий, тож вони стали у вільному місці кімнати"
                )
            )
        }
        if (acc == null) return
        // уточнення гео власних постів, коли зливка стала помітно точнішою
        for (o in objects) {
            if (o.autoRefine && o.editable && o.postId != null) {
                // Needs acc ≤ 0.6 × savedAcc and a gain of at least 3 m. For savedAcc 10 that
                // means acc ≤ 6 m.
                if (o.id != selectedId &&
                    o.anchor.trackingState == TrackingState.TRACKING &&
                    !(acc > o.savedAcc * 0.6) && !(o.savedAcc - acc < 3.0)
                ) {
                    val p = o.anchor.pose
                    val enu = GeoFusion.worldToEnu(p.tx(), p.tz(), headingOffset)
                    val g = fusion.toGeo(enu[0], enu[1]) ?: continue
                    val old = o.geo
                    // Shifts under 2 m are not shared. Only the better accuracy is stored, so the
                    // next refine needs a further 40% gain.
                    if (old != null && Geo.distance(old, g) < 2.0) {
                        o.savedAcc = acc
                        continue
                    }
                    // An implausible jump is dropped as well, but savedAcc is still lowered.
                    if (old != null && !GeoFusion.plausibleRefine(Geo.distance(old, g), o.savedAcc, acc)) {
                        o.savedAcc = acc
                        continue
                    }
                    emitShare(o, SharePurpose.REFINE)
                }
            }
        }
    }
}
