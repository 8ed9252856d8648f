package ua.norsaro.arspace.ar

import android.opengl.GLSurfaceView
import com.google.ar.core.Anchor
import com.google.ar.core.Camera
import com.google.ar.core.DepthPoint
import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import com.google.ar.core.InstantPlacementPoint
import com.google.ar.core.Plane
import com.google.ar.core.Point
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.random.Random
import ua.norsaro.arspace.ar.gl.GpuLines
import ua.norsaro.arspace.ar.gl.GpuPoints
import ua.norsaro.arspace.scan.ScanAccumulator
import ua.norsaro.arspace.scan.ScanVolume

class ArRenderer : GLSurfaceView.Renderer {
    private val ctl = ArController()
    // ── розставлені об'єкти + вибір ─────────────────────────────────────────
    private var selectedId: Long? = null
    private var nextId = 1L
    private var objVersion = 0
    private val objects = ArrayList<PlacedObj>()

    // ── режими ──────────────────────────────────────────────────────────────
    private var mode = ArMode.EXPLORE
    private var placing: PlaceItem? = null
    private var volume: ScanVolume? = null
    private var volR = 0.7f
    private var volH = 1.5f
    private var floorY: Float? = null
    private val acc = ScanAccumulator()
    private var scanPaused = false
    private var scanHandheld = true
    private var scanLocked = false
    private var scanSizeTick = 0
    private var scanQuality: ScanQuality = ScanQuality.FINE

    private var ringKey = ""
    private val drafts = ArrayList<Draft>()
    private fun pushModeState() = ctl.update {
        it.copy(
            mode = mode, volumeSet = volume != null, volR = volR, volH = volH, scanHandheld = scanHandheld, scanSizeTick = scanSizeTick,
            scanShots = acc.count, scanLocked = scanLocked,
            scanIssue = if (mode == ArMode.SCANNING) acc.issue else null,
            coverage = acc.coverage.toList(), scanPaused = scanPaused, placing = placing?.title, selectedId = selectedId, draftCount = drafts.size,
            scanQuality = scanQuality,
        )
    }

    private fun onTap(session: Session, frame: Frame, camera: Camera, x: Float, y: Float, r: Float) {
        when (mode) {
            ArMode.PLACING -> placeAt(session, frame, camera, x, y, r)
            ArMode.SCAN_SETUP -> {
                setVolumeAt(session, frame, camera, x, y)
                if (volume != null) scanLocked = true      // постав — фіксуємо позу, далі — сканування
                pushModeState()
            }
            ArMode.SCANNING -> {
                // The zone can only be moved before 80 shots. Moving it resets the accumulator for
                // the new volume, so later taps cannot discard a mostly finished scan.
                if (acc.count < 80) {
                    setVolumeAt(session, frame, camera, x, y)
                    volume?.let { acc.reset(it, scanQuality.divisor, scanQuality.samples) }
                    // The ring key is cleared so coverage rings are rebuilt for the new volume.
                    ringKey = ""
                    ctl.emit(ArEvent.Message("Зону перенесено — повільно обходьте предмет"))
                    pushModeState()
                }
            }
            ArMode.EXPLORE -> {
                selectedId = pick(x, y)
                objVersion++
            }
            else -> {}
        }
    }

    /** Найкраще влучання: горизонтальна площина (в полігоні) > будь-яка площина в полігоні, точка глибини чи точка з нормаллю > інстант. */
    private fun bestHit(frame: Frame, x: Float, y: Float, allowInstant: Boolean): HitResult? {
        val hits = frame.hitTest(x, y)
        // The first pass accepts only upward-facing horizontal planes where the hit lies inside
        // the plane polygon.
        hits.firstOrNull { it.trackable.let { t -> t is Plane && t.type == Plane.Type.HORIZONTAL_UPWARD_FACING && t.isPoseInPolygon(it.hitPose) } }?.let { return it }
        hits.firstOrNull {
            when (val t = it.trackable) {
                is Plane -> t.isPoseInPolygon(it.hitPose)
                is DepthPoint -> true   // точка глибини приймається завжди
                is Point -> t.orientationMode == Point.OrientationMode.ESTIMATED_SURFACE_NORMAL
                else -> false
            }
        }?.let { return it }
        // The instant-placement fallback assumes a distance of 1.5 m. Any exception is treated as
        // no hit.
        if (allowInstant) return try {
            frame.hitTestInstantPlacement(x, y, 1.5f).firstOrNull()
        } catch (e: Exception) {
            null
        }
        return null
    }

    /** Якір завжди вертикальний: беремо лише позицію влучання без повороту,
     *  щоб нахил площини не передавався об'єкту. */
    private fun uprightAnchor(session: Session, hit: HitResult): Anchor {
        // An instant-placement hit keeps its own anchor, with its rotation, so it stays tied to
        // that point. Every other hit drops rotation.
        if (hit.trackable is InstantPlacementPoint) return hit.createAnchor()
        val p = hit.hitPose
        return session.createAnchor(Pose.makeTranslation(p.tx(), p.ty(), p.tz()))
    }

    /** Ставить вибраний об'єкт (модель / скан / історичний) у точку дотику, лицем до камери. */
    private fun placeAt(session: Session, frame: Frame, camera: Camera, x: Float, y: Float, r: Float) {
        val item = placing ?: return
        val hit = bestHit(frame, x, y, allowInstant = true)
        if (hit == null) {
            ctl.emit(ArEvent.Message("Поверхню не знайдено — наведіть камеру на підлогу чи стіл"))
            return
        }
        val anchor = uprightAnchor(session, hit)
        val p = anchor.pose
        val cp = camera.pose
        // Yaw points the object's +Z toward the camera in the floor plane: a camera 1 m straight
        // along +Z from the anchor gives atan2(0, 1) = 0.
        val yaw = atan2(cp.tx() - p.tx(), cp.tz() - p.tz())
        // The model scale uses the same height/maxY ratio as scatter, with maxY floored at 0.05 to
        // avoid dividing by near-zero.
        val obj = when (item) {
            is PlaceItem.Model -> modelObj(
                ObjKind.MODEL, anchor, item.title, item.subtitle, item.holo,
                item.item.height / max(item.holo.maxY, 0.05f), yaw,
            ).apply { modelId = item.item.id; lineColor = item.item.lineColor; anim = item.item.anim }
            is PlaceItem.Scan -> PlacedObj(
                id = nextId++, kind = ObjKind.SCAN, anchor = anchor, title = item.title,
                subtitle = item.subtitle, refId = item.refId, cloud = GpuPoints(1).apply { setAll(item.gpu) }, holo = null, mnX = item.cloud.minX, mxX = item.cloud.maxX,
                mnY = item.cloud.minY, mxY = item.cloud.maxY, mnZ = item.cloud.minZ,
                mxZ = item.cloud.maxZ, radius = item.cloud.radius,
                pointLift = max(item.cloud.voxel * 1.8f, 0.004f), scale = 1f, rotY = yaw,
            )
            is PlaceItem.Historic -> PlacedObj(
                id = nextId++, kind = ObjKind.HISTORIC, anchor = anchor, title = item.title,
                subtitle = item.subtitle, refId = item.refId,
                cloud = GpuPoints(1).apply { setAll(item.holo.points) }, holo = GpuLines(item.holo.lines),
                mnX = item.holo.minX, mxX = item.holo.maxX, mnY = 0f, mxY = item.holo.maxY,
                mnZ = item.holo.minZ, mxZ = item.holo.maxZ, radius = item.holo.radius,
                pointLift = 0.007f, scale = 0.35f / max(item.holo.radius, 0.1f), rotY = yaw,
            ).also { it.holoAuto = false }   // не покриваємо спеціальну подачу авто-допасуванням
        }
        obj.spawnT = r
        obj.autoRefine = true
        objects.add(obj)
        selectedId = obj.id
        // Placement is one-shot: placing is cleared and the mode returns to EXPLORE, so the next
        // tap selects instead of placing again.
        placing = null
        mode = ArMode.EXPLORE
        objVersion++
        pushModeState()
        ctl.emit(ArEvent.Placed(obj.id, obj.kind, obj.title))
        // автозбереження лише для моделей і сканів
        if (obj.kind == ObjKind.MODEL || obj.kind == ObjKind.SCAN) emitShare(obj, SharePurpose.AUTOSAVE)
    }

    // ── сюрприз / перестановка ──────────────────────────────────────────────
    /** Радіус, який об'єкт займає на підлозі, із запасом для анімацій руху. */
    private fun footprint(radius: Float, anim: Anim): Float = radius + when (anim) {
        Anim.FLY -> 0.9f
        Anim.SWIM -> 0.45f
        Anim.FLUTTER -> 0.35f
        Anim.PADDLE -> 0.3f
        else -> 0f
    }

    /** Перешкоди (x, z, радіус) від відстежуваних об'єктів, окрім `except` і міток. */
    private fun obstacles(except: PlacedObj? = null): ArrayList<FloatArray> = ArrayList<FloatArray>(objects.size + 1).apply {
        objects.forEach { o ->
            if (o !== except && o.kind != ObjKind.TAG && o.anchor.trackingState == TrackingState.TRACKING) {
                val bp = o.anchor.pose
                // The obstacle centre includes the glide offset, and its radius is never below 0.1
                // m.
                add(floatArrayOf(bp.tx() + o.glideX, bp.tz() + o.glideZ, max(footprint(o.radius, o.anim) * o.scale, 0.1f)))
            }
        }
    }

    private fun scatter(session: Session, camera: Camera, c: ArCommand.Scatter, r: Float) {
        if (c.items.isEmpty()) return
        // фронт користувача — горизонталі погляду (площина підлоги)
        val z = camera.displayOrientedPose.zAxis
        val rawFx = -z[0]; val rawFz = -z[2]
        val fl = kotlin.math.hypot(rawFx, rawFz)
        // When the camera looks almost straight up or down, the horizontal forward vector
        // degenerates (length under 1e-3), so forward falls back to −Z.
        val fx = if (fl < 1e-3f) 0f else rawFx / fl; val fz = if (fl < 1e-3f) -1f else rawFz / fl
        val cp = camera.pose
        // Without a known floor, it assumes 1.4 m below the camera. Any value is kept 0.6–2.2 m
        // below, e.g. a camera at y = 1.6 gives a floor between −0.6 and 1.0.
        val floor = (floorY ?: (cp.ty() - 1.4f)).coerceIn(cp.ty() - 2.2f, cp.ty() - 0.6f)
        val rnd = Random(System.nanoTime())
        val base = obstacles().apply { add(floatArrayOf(cp.tx(), cp.tz(), 0.45f)) }  // + сам користувач
        val (span, near, far) = when (c.where) {
            SurpriseWhere.FRONT -> Triple(2.4f, 1.3f, 2.9f)
            SurpriseWhere.AROUND -> Triple(6.2831855f, 1.4f, 3.3f)   // «навколо»
            SurpriseWhere.AIR -> Triple(1.8f, 1.1f, 2.5f)
        }
        val placed = ArrayList<PlacedObj>(c.items.size)
        for (agg in c.items) {
            // The scale maps the hologram's height to the item's real height, times the size
            // factor. For example, height 0.5 with maxY 2 and sizeK 1 gives 0.25, clamped to
            // 0.02–30.
            val scale = (agg.item.height / max(agg.holo.maxY, 0.05f) * c.sizeK).coerceIn(0.02f, 30f)
            val foot = max(footprint(agg.holo.radius, agg.item.anim) * scale, 0.1f)
            val cands = ArrayList<FloatArray>(18)
            for (i in 0 until 18) {
                val a = (rnd.nextFloat() - 0.5f) * span
                // The footprint is added to the distance so even a large object's edge stays at
                // least `near` away from the user.
                val dist = near + rnd.nextFloat() * (far - near) + foot
                val cs = cos(a); val sn = sin(a)
                // This rotates the forward vector by angle a about the vertical axis. a spans
                // ±span/2, so AROUND (2π) covers the full circle and FRONT covers about ±69°.
                val dx = fx * cs + fz * sn; val dz = -fx * sn + fz * cs
                cands.add(floatArrayOf(cp.tx() + dx * dist, cp.tz() + dz * dist))
            }
            // немає вільного місця — пропускаємо
            val spot = Spacing.best(cands, foot, base) ?: continue
            // AIR objects float between 0.35 m below and 0.40 m above camera height instead of
            // sitting on the floor.
            val y = if (c.where == SurpriseWhere.AIR) cp.ty() - 0.35f + rnd.nextFloat() * 0.75f else floor
            // If anchor creation fails, the item is skipped and its spot is not reserved.
            val anchor = try {
                session.createAnchor(Pose.makeTranslation(spot[0], y, spot[1]))
            } catch (e: Exception) {
                continue
            }
            val yaw = atan2(cp.tx() - spot[0], cp.tz() - spot[1])
            val p = modelObj(ObjKind.MODEL, anchor, agg.title, agg.subtitle, agg.holo, scale, yaw)
            p.modelId = agg.item.id
            p.lineColor = agg.item.lineColor
            p.anim = agg.item.anim
            // каскад: кожен з'являється на 0.25 с пізніше за попередній
            p.spawnT = r + placed.size * 0.25f
            p.autoRefine = true
            objects.add(p)
            // Each placed spot joins the obstacle list, so later items in the same batch avoid it.
            placed.add(p); base.add(floatArrayOf(spot[0], spot[1], foot))
        }
        // When nothing fit, no version bump or message is sent.
        if (placed.isEmpty()) return
        objVersion++
        ctl.emit(ArEvent.Message("🎲 ${placed.joinToString { it.title }}. Торкніться будь-якого, щоб змінити"))
        ctl.emit(ArEvent.Scattered(placed.map { it.id }))
        // автозбереження нових об'єктів
        placed.forEach { emitShare(it, SharePurpose.AUTOSAVE) }
    }

    private fun saveEdits(r: Float) {
        objects.forEach { o ->
            if (o.editedAt > 0f && r - o.editedAt >= 1.5f) {
                o.editedAt = 0f
                // Only editable objects that already have a postId are shared as edits.
                if (o.editable && o.postId != null) emitShare(o, SharePurpose.EDIT)
            }
        }
    }

    private fun placeWindow(session: Session, camera: Camera, spec: WindowSpec, dist: Float, r: Float) {
        val z = camera.displayOrientedPose.zAxis
        val rfx = -z[0]; val rfz = -z[2]
        val fl = kotlin.math.hypot(rfx, rfz)
        val fx = if (fl < 1e-3f) 0f else rfx / fl; val fz = if (fl < 1e-3f) -1f else rfz / fl
        val cp = camera.pose
        val anchor = session.createAnchor(
            Pose.makeTranslation(cp.tx() + fx * dist, cp.ty() + 0.05f, cp.tz() + fz * dist),
        )
        // вікно повернуте лицем до користувача
        val p = windowObj(anchor, spec, scale = 1f, rotY = atan2(-fx, -fz))
        p.autoRefine = true
        p.spawnT = r
        objects.add(p)
        selectedId = p.id
        mode = ArMode.EXPLORE
        objVersion++
        pushModeState()
        ctl.emit(ArEvent.Placed(p.id, p.kind, p.title))
        // Windows are both autosaved and published right away.
        emitShare(p, SharePurpose.AUTOSAVE)
        emitShare(p, SharePurpose.PUBLISH)
    }
    private fun windowObj(anchor: Anchor, spec: WindowSpec, scale: Float, rotY: Float): PlacedObj {
        // Bounds are centred on the anchor, so a 1×0.6 window spans x ±0.5 and y ±0.3. The radius
        // is never below 0.1.
        val hw = spec.w / 2f; val hh = spec.h / 2f
        return PlacedObj(
            id = nextId++, kind = ObjKind.WINDOW, anchor = anchor, title = PlaceTitles.window(spec), subtitle = "🪟 ${spec.style.title}",
            refId = null, cloud = null, holo = null, mnX = -hw, mxX = hw,
            mnY = -hh, mxY = hh, mnZ = -0.05f, mxZ = 0.05f, radius = max(hw, 0.1f),
            pointLift = 0f, scale = scale, rotY = rotY,
        ).apply { window = spec; lineColor = spec.color }
    }
}
