package ua.norsaro.arspace.data

/**
 * «Я тут» — ручний анкер позиції. TTL 3 години.
 *
 * Анкер підтверджується фіксом з точністю ≤ 15 м, що лежить
 * не далі ніж 25 м від анкера.
 */
data class ManualHere(val lat: Double, val lon: Double, val setAtMs: Long) {

    val point: LatLon get() = LatLon(lat, lon)

    /**
     * A stamp up to one minute ahead of now still counts, to allow for clock skew. With setAtMs =
     * T, the anchor is active for now in T-60000..T+10800000.
     */
    fun active(now: Long = System.currentTimeMillis()): Boolean =
        now >= setAtMs - CLOCK_SKEW_MS && now - setAtMs <= TTL_MS

    /** Чи підтверджує фікс анкер: достатня точність і близькість до анкера. */
    fun confirmedBy(fix: LatLon, accuracyM: Double): Boolean =
        accuracyM <= CONFIRM_ACCURACY_M && Geo.distance(point, fix) <= CONFIRM_RADIUS_M

    /**
     * The output must stay in the three-field form that parse splits on commas. A Double's string
     * form never contains a comma.
     */
    fun encode(): String = "$lat,$lon,$setAtMs"

    companion object {
        const val TTL_MS = 3 * 60 * 60 * 1000L
        const val CONFIRM_RADIUS_M = 25.0
        const val CONFIRM_ACCURACY_M = 15.0
        private const val CLOCK_SKEW_MS = 60_000L

        fun parse(raw: String?): ManualHere? {
            if (raw == null) return null
            val p = raw.split(',')
            if (p.size != 3) return null
            val lat = p[0].toDoubleOrNull() ?: return null
            val lon = p[1].toDoubleOrNull() ?: return null
            val t = p[2].toLongOrNull() ?: return null
            // A "NaN" coordinate fails these range checks, so it is rejected as well.
            if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
            return ManualHere(lat, lon, t)
        }
    }
}
