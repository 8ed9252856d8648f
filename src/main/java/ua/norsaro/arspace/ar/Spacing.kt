package ua.norsaro.arspace.ar

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

/**
 * Keeps placed objects from overlapping on a plane. Each obstacle is given as
 * (x, z, radius); objects keep a [MARGIN] gap on top of their radii.
 */
object Spacing {
    /** Extra gap kept between an object and each obstacle. */
    const val MARGIN = 0.25f

    /** value ≥ 0 ⇒ gap kept; most-negative ⇒ deepest overlap. */
    fun clearance(x: Float, z: Float, r: Float, obstacles: List<FloatArray>): Float {
        // Starts at Float.MAX_VALUE, so with no obstacles every point counts as clear.
        var w = Float.MAX_VALUE
        for (n in obstacles) {
            val d = hypot(x - n[0], z - n[1]) - (n[2] + r + MARGIN)
            if (d < w) w = d
        }
        return w
    }

    /** First candidate with the gap kept, else the one with the least overlap; null when there are no candidates. */
    fun best(candidates: List<FloatArray>, r: Float, obstacles: List<FloatArray>): FloatArray? {
        // bw starts below any real clearance, so the first candidate is always kept as a fallback
        // even when every candidate overlaps.
        var bestC: FloatArray? = null; var bw = -Float.MAX_VALUE
        for (c in candidates) {
            val w = clearance(c[0], c[1], r, obstacles)
            if (w >= 0f) return c
            if (w > bw) { bw = w; bestC = c }
        }
        return bestC
    }

    /** The smallest in-plane displacement that restores the margin, found by an expanding ring search
     *  around the origin; when nothing fits, the displacement with the least overlap. */
    fun nudge(x: Float, z: Float, r: Float, obstacles: List<FloatArray>): FloatArray {
        // Already clear means a zero displacement, not a move.
        if (clearance(x, z, r, obstacles) >= 0f) return floatArrayOf(0f, 0f)
        var best = floatArrayOf(0f, 0f); var bw = clearance(x, z, r, obstacles)
        var ring = 0.3f
        while (ring <= 2.1f) {
            // Samples grow with the ring, at least 8: ring 0.3 gives 8 points, ring 2.1 gives 25.
            val n = max(8, (12 * ring).toInt())
            for (k in 0 until n) {
                val a = (k * 2 * PI / n).toFloat()
                val dx = cos(a) * ring; val dz = sin(a) * ring
                val w = clearance(x + dx, z + dz, r, obstacles)
                if (w >= 0f) return floatArrayOf(dx, dz)
                if (w > bw) { bw = w; best = floatArrayOf(dx, dz) }
            }
            ring += 0.3f
        }
        return best
    }
}
