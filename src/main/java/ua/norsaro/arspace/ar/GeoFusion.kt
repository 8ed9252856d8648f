package ua.norsaro.arspace.ar

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import ua.norsaro.arspace.data.LatLon

/**
 * Accuracy-weighted running fix around the first GPS reading.
 *
 * Fixes are gated on absolute accuracy and freshness and on plausibility against the current estimate — a fix
 * judged inconsistent by both values' claimed accuracy is dropped. After [RESET_AFTER_REJECTS] consecutive
 * rejections the estimate reseeds from the fix that keeps coming back.
 *
 * Close fixes are treated as correlated when the accuracy is computed, so it shrinks slower than the raw 1/√n.
 * All output is floored at [MIN_ACCURACY_M].
 *
 * The running average is in a local east/north plane around the first fix; [toGeo] converts a local position
 * back to global coordinates.
 */
class GeoFusion {
    private var ref: LatLon? = null      // first fix = origin of the local plane
    private var cosRef = 1.0
    private var sumW = 0.0
    private var sumE = 0.0
    private var sumN = 0.0
    var fixes: Int = 0
        private set
    var version: Int = 0
        private set
    private var lastAcceptNanos = Long.MIN_VALUE
    private var lastCamE = 0.0
    private var lastCamN = 0.0
    private var rejectedInRow = 0

    /** Metres, or null if unknown yet. Never better than [MIN_ACCURACY_M]. */
    val accuracyM: Double? get() {
        // Null until a fix is accepted; reset() returns here too.
        if (fixes == 0 || sumW <= 0.0) return null
        // Close fixes are correlated: every five accepted fixes count as roughly one more independent sample.
        val nEff = 1.0 + (fixes - 1) / 5.0
        // Example: six 10 m fixes give sumW 0.06 and nEff 2, so sqrt(6 / 0.12) ≈ 7.1 m, not the
        // 4.1 m of plain 1/√n.
        return max(MIN_ACCURACY_M, sqrt(fixes / (sumW * nEff)))
    }

    fun reset() {
        sumW = 0.0; sumE = 0.0; sumN = 0.0; fixes = 0
        ref = null
        rejectedInRow = 0
        lastAcceptNanos = Long.MIN_VALUE
        version++
    }

    /**
     * Folds one fix in and returns whether it was accepted; each accepted fix bumps [version]. [camE]/[camN] are
     * the camera's local-plane position now, [ageMs] the age of the fix. A fix arriving within
     * [MIN_INTERVAL_NANOS] of the last accepted one while the camera has barely moved is skipped.
     */
    fun add(fix: GeoFix, camE: Double, camN: Double, ageMs: Long): Boolean {
        // NaN or non-positive accuracy falls back to 50 m, so a NaN can't poison the estimate.
        val acc = (fix.accuracyM.takeUnless { it.isNaN() || it <= 0f } ?: 50f).toDouble()
        // A negative age down to −2 s still passes, so a fix stamped slightly ahead of now is
        // accepted.
        if (acc > MAX_FIX_ACCURACY_M || ageMs > MAX_FIX_AGE_MS || ageMs < -2000L) return false
        // The fixes > 0 guard matters because lastAcceptNanos starts at Long.MIN_VALUE and the
        // subtraction would overflow. A fix is skipped only when it is both too soon and the
        // camera moved under 2 m.
        if (fixes > 0 && fix.elapsedNanos - lastAcceptNanos < MIN_INTERVAL_NANOS &&
            hypot(camE - lastCamE, camN - lastCamN) < 2.0) return false
        // The origin and its cosine are fixed by the first accepted fix and only change after
        // reset().
        if (ref == null) { ref = LatLon(fix.lat, fix.lon); cosRef = cos(fix.lat * PI / 180.0) }
        val (e, n) = local(fix.lat, fix.lon)
        // Subtracting the camera position makes each sample an estimate of where the local-plane
        // origin sits, so moving the camera doesn't shift the average.
        val oe = e - camE
        val on = n - camN
        // The very first fix has no estimate to compare against and is always taken.
        accuracyM?.let { cur ->
            val dist = hypot(oe - sumE / sumW, on - sumN / sumW)
            // Three times the combined uncertainty of estimate and fix, plus a fixed margin.
            val limit = sqrt(cur * cur + acc * acc) * 3.0 + 5.0
            if (dist > limit) {
                // After enough disagreements in a row, restart the estimate from this fix.
                rejectedInRow++
                if (rejectedInRow < RESET_AFTER_REJECTS) return false
                // reset() clears the counts and origin, so the re-entrant add skips the interval
                // and plausibility checks and recurses only once.
                reset()
                return add(fix, camE, camN, ageMs)
            }
        }
        // Any accepted fix clears the streak, so only consecutive rejections trigger a reseed.
        rejectedInRow = 0
        // Inverse-variance weight: a 5 m fix counts four times as much as a 10 m one.
        val w = 1.0 / (acc * acc)
        sumW += w; sumE += oe * w; sumN += on * w; fixes++
        lastAcceptNanos = fix.elapsedNanos
        lastCamE = camE
        lastCamN = camN
        version++
        return true
    }

    /** Global coordinates of a local east/north position (metres) in the current alignment. */
    fun toGeo(e: Double, n: Double): LatLon? {
        // Both guards return null before the first fix and right after reset().
        val r = ref ?: return null
        if (sumW <= 0.0) return null
        val le = sumE / sumW + e
        val ln = sumN / sumW + n
        return LatLon(
            lat = r.lat + ln / M_PER_DEG,
            lon = r.lon + le / (cosRef * M_PER_DEG),
        )
    }

    /** Local east/north (metres) of a global coordinate in the current alignment, or null before the first fix. */
    fun toLocal(p: LatLon): DoubleArray? {
        // Mirrors toGeo: subtracting the averaged origin offset makes toGeo(toLocal(p)) give back
        // p.
        if (ref == null || sumW <= 0.0) return null
        val (e, n) = local(p.lat, p.lon)
        return doubleArrayOf(e - sumE / sumW, n - sumN / sumW)
    }

    private fun local(lat: Double, lon: Double): Pair<Double, Double> {
        // Safe to assert because add() sets ref before calling this and toLocal() checks it first.
        val r = ref!!
        return (lon - r.lon) * M_PER_DEG * cosRef to (lat - r.lat) * M_PER_DEG
    }

    companion object {
        /**
         * Metres per degree of latitude, and of longitude at the equator before the cosine factor.
         */
        private const val M_PER_DEG = 111_320.0
        const val MIN_ACCURACY_M = 2.0   // floor for the reported accuracy
        const val PRECISE_ACCURACY_M = 6.0
        const val PLACE_ACCURACY_M = 50.0
        const val OWN_NEAR_RADIUS_M = 300.0
        const val ROUGH_NEAR_RADIUS_M = 300.0
        const val ROUGH_NO_DEPTH_RADIUS_M = 200.0
        const val ROUGH_ACCURACY_M = 150.0
        const val NEAR_RADIUS_M = 300.0
        /** Fixes worse than this never enter the estimate. */
        const val MAX_FIX_ACCURACY_M = 40.0
        const val MAX_HERE_VIEWER_ACCURACY_M = 150.0
        /** Saved accuracy at or above this counts as unknown. */
        private const val UNKNOWN_ACCURACY_M = 1_000_000.0
        const val OWN_PLACE_ACCURACY_M = 50.0
        /** Assumed accuracy of a post that has none. */
        const val DEFAULT_POST_ACCURACY_M = 10.0
        /** Fixes older than this are ignored. */
        const val MAX_FIX_AGE_MS = 10_000L
        private const val MIN_INTERVAL_NANOS = 2_000_000_000L
        private const val RESET_AFTER_REJECTS = 6
        /** Smallest shift limit for [plausibleRefine]. */
        private const val MIN_REFINE_LIMIT_M = 60.0

        /** Whether a post at [distanceM] can be placed with the current [accuracyM]. */
        fun canPlace(distanceM: Double, accuracyM: Double?, own: Boolean = false): Boolean =
            accuracyM != null && accuracyM <= OWN_PLACE_ACCURACY_M &&
                distanceM <= if (own) OWN_NEAR_RADIUS_M else NEAR_RADIUS_M

        fun canPlaceRough(
            distanceM: Double,
            accuracyM: Double?,
            radiusM: Double = ROUGH_NEAR_RADIUS_M,
        ): Boolean =
            accuracyM != null && accuracyM <= ROUGH_ACCURACY_M && distanceM <= radiusM

        /**
         * The "here" confirmation distance: the viewer's GPS error plus the post's (or [DEFAULT_POST_ACCURACY_M]),
         * clamped to 10–35 m, or 12–60 m for own posts.
         */
        fun hereRadius(viewerAccM: Double, postAccM: Double?, own: Boolean): Double =
            (viewerAccM + (postAccM ?: DEFAULT_POST_ACCURACY_M))
                .coerceIn(if (own) 12.0 else 10.0, if (own) 60.0 else 35.0)

        /**
         * Whether a post counts as "here" automatically: the viewer accuracy must be known, coarser than
         * [PRECISE_ACCURACY_M] and no worse than [MAX_HERE_VIEWER_ACCURACY_M], and the post within [hereRadius].
         */
        fun placeHereAuto(distanceM: Double, viewerAccM: Double?, postAccM: Double?, own: Boolean): Boolean =
            viewerAccM != null && viewerAccM > PRECISE_ACCURACY_M &&
                viewerAccM <= MAX_HERE_VIEWER_ACCURACY_M && distanceM <= hereRadius(viewerAccM, postAccM, own)

        /** ENU metres from (lat, lon) to [to]. */
        fun enuOffset(lat: Double, lon: Double, to: LatLon): DoubleArray {
            // Uses the cosine of the start latitude, not of the fusion origin.
            val cosLat = cos(PI * lat / 180.0)
            return doubleArrayOf(
                (to.lon - lon) * M_PER_DEG * cosLat,
                (to.lat - lat) * M_PER_DEG,
            )
        }

        /**
         * Whether a newly measured position is a believable refinement of a stored one. An unknown saved accuracy
         * always passes; otherwise the shift must stay within three times the summed accuracies, but at least
         * [MIN_REFINE_LIMIT_M].
         */
        fun plausibleRefine(shiftM: Double, savedAccM: Double, newAccM: Double): Boolean =
            if (savedAccM >= UNKNOWN_ACCURACY_M) true
            else shiftM <= max(MIN_REFINE_LIMIT_M, (savedAccM + newAccM) * 3.0)

        /** World displacement {x, z} → east/north, rotated by the heading offset. */
        fun worldToEnu(dx: Float, dz: Float, headingOffsetDeg: Float): DoubleArray {
            val t = PI * headingOffsetDeg / 180.0
            val c = cos(t); val s = sin(t)
            // At heading 0 this is e = dx and n = −dz, so world −z points north.
            return doubleArrayOf(dx * c - dz * s, -dz * c - dx * s)
        }

        /** East/north → world displacement {x, z}. Exact inverse of [worldToEnu]. */
        fun enuToWorld(e: Double, n: Double, headingOffsetDeg: Float): DoubleArray {
            val t = PI * headingOffsetDeg / 180.0
            val c = cos(t); val s = sin(t)
            // At heading 0 this is x = e and z = −n, undoing worldToEnu.
            return doubleArrayOf(e * c - n * s, -(e * s + n * c))
        }

        /** "—" / "±12 м", capped at 999. */
        fun label(accuracyM: Double?): String =
            accuracyM?.let { "±${min(it, 999.0).toInt()} м" } ?: "—"
    }
}
