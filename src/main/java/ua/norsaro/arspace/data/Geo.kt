package ua.norsaro.arspace.data

import java.util.Locale
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** Геометрія на сфері: відстань, пеленг, різниця курсів, точка за пеленгом. */
object Geo {
    private const val EARTH_R = 6_371_000.0

    /** Відстань у метрах (гаверсинус). */
    fun distance(a: LatLon, b: LatLon): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val h = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2).let { it * it }
        return 2 * EARTH_R * asin(sqrt(h.coerceAtMost(1.0)))
    }

    /** Початковий пеленг з [a] на [b], 0..360 (0 — північ, 90 — схід). */
    fun bearing(a: LatLon, b: LatLon): Double {
        val la1 = Math.toRadians(a.lat)
        val la2 = Math.toRadians(b.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val y = sin(dLon) * cos(la2)
        val x = cos(la1) * sin(la2) - sin(la1) * cos(la2) * cos(dLon)
        return norm(Math.toDegrees(atan2(y, x)))
    }

    /** Кут у 0..360. */
    fun norm(deg: Double): Double = ((deg % 360.0) + 360.0) % 360.0

    /** На скільки треба повернути з курсу [from] на [to]: -180..180, плюс — праворуч. */
    fun delta(from: Double, to: Double): Double {
        val d = norm(to - from)
        return if (d > 180.0) d - 360.0 else d
    }

    fun delta(from: Float, to: Double): Double = delta(from.toDouble(), to)

    /** Точка на відстані [distanceM] від [from] за пеленгом [bearingDeg]. */
    fun destination(from: LatLon, bearingDeg: Double, distanceM: Double): LatLon {
        val d = distanceM / EARTH_R
        val b = Math.toRadians(bearingDeg)
        val la1 = Math.toRadians(from.lat)
        val lo1 = Math.toRadians(from.lon)
        val la2 = asin(sin(la1) * cos(d) + cos(la1) * sin(d) * cos(b))
        val lo2 = lo1 + atan2(sin(b) * sin(d) * cos(la1), cos(d) - sin(la1) * sin(la2))
        return LatLon(Math.toDegrees(la2), (Math.toDegrees(lo2) + 540.0) % 360.0 - 180.0)
    }

    /** "350 м", від кілометра — "1,2 км". */
    fun formatDistance(m: Double): String =
        if (m < 1000) "${m.roundToInt()} м"
        else String.format(Locale.US, "%.1f км", m / 1000).replace('.', ',')
}
