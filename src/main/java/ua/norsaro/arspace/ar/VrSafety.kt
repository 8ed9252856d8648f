package ua.norsaro.arspace.ar

import kotlin.math.hypot
import kotlin.math.sqrt

object VrSafety {

    /** Мінімальна відстань від точки до відрізка стіни. */
    fun distToSegment(px: Float, pz: Float, s: WallSeg): Float {
        val dx = s.x2 - s.x1
        val dz = s.z2 - s.z1
        val len2 = dx * dx + dz * dz
        // A wall of near-zero length is treated as a point, which avoids division by zero.
        if (len2 < 1e-6f) return hypot(px - s.x1, pz - s.z1)
        // Clamping t snaps to the nearest endpoint when the point lies past either end.
        val t = (((px - s.x1) * dx + (pz - s.z1) * dz) / len2).coerceIn(0f, 1f)
        return hypot(px - (s.x1 + dx * t), pz - (s.z1 + dz * t))
    }

    /**
     * Відстань від точки до повернутого прямокутника (меблі); усередині — нуль.
     */
    fun distToBox(px: Float, pz: Float, b: FurnitureBox): Float {
        val qx = px - b.cx
        val qz = pz - b.cz
        // у локальні координати прямокутника
        val lx = b.cos * qx + b.sin * qz
        val lz = -qx * b.sin + b.cos * qz
        // Only the overshoot beyond the half-sizes counts: with hx = 1, lx = 3 and lz inside, the
        // distance is 2 m.
        val ox = (kotlin.math.abs(lx) - b.hx).coerceAtLeast(0f)
        val oz = (kotlin.math.abs(lz) - b.hz).coerceAtLeast(0f)
        return sqrt(ox * ox + oz * oz)
    }

    /**
     * Найближча небезпека в межах cfg.warnM ([depthM] — виміряна відстань до об'єкта або null).
     * Поза межею ігрової зони — одразу BOUNDARY з outside.
     */
    fun nearest(
        px: Float, pz: Float, cfg: VrSafetyConfig, depthM: Float?,
        walls: List<WallSeg>, boxes: List<FurnitureBox>, bx: Float, bz: Float,
    ): Hazard? {
        var best: Hazard? = null
        fun offer(k: HazardKind, d: Float) {
            // Strict < keeps the earlier candidate on ties, in the order object, wall, furniture,
            // boundary. Hazards beyond warnM are dropped.
            if (d <= cfg.warnM && (best == null || d < best!!.distanceM)) {
                best = Hazard(k, d.coerceAtLeast(0f))
            }
        }
        depthM?.let { offer(HazardKind.OBJECT, it) }
        for (w in walls) offer(HazardKind.WALL, distToSegment(px, pz, w))
        for (b in boxes) offer(HazardKind.FURNITURE, distToBox(px, pz, b))
        if (cfg.boundaryR > 0f) {
            // Запас до межі ігрової зони; від'ємний — гравець поза нею.
            val dist = cfg.boundaryR - hypot(px - bx, pz - bz)
            // Leaving the zone returns at once and overrides any closer hazard.
            if (dist < 0f) return Hazard(HazardKind.BOUNDARY, 0f, true)
            offer(HazardKind.BOUNDARY, dist)
        }
        return best
    }

    /** 0 — небезпеки немає, 1 — наближення, 2 — поза межею або не далі за passM. */
    fun level(h: Hazard?, cfg: VrSafetyConfig): Int = when {
        h == null -> 0
        h.outside || h.distanceM <= cfg.passM -> 2
        else -> 1
    }

    fun label(h: Hazard): String =
        if (h.outside) "Ви за межею ігрової зони — поверніться назад"
        else "${h.kind.title} · ${"%.1f".format(h.distanceM).replace('.', ',')} м"
}
