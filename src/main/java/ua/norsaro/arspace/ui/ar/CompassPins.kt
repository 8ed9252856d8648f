/*
 * Keeps only posts within maxDistanceM and within maxAngleDeg of the heading, then places each on
 * screen with a pinhole projection around the view centre. The horizontal offset comes from the
 * bearing and the vertical offset from elevation minus pitch, and the result is returned farthest
 * first.
 */
package ua.norsaro.arspace.ui.ar

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.tan

import ua.norsaro.arspace.data.BoardPost
import ua.norsaro.arspace.data.Geo
import ua.norsaro.arspace.data.LatLon

/** Проєктує пости у 2D-координати компаса; дальші пости йдуть першими. */
fun compassPins(
    posts: List<BoardPost>,
    position: LatLon,
    heading: Float,
    pitch: Float,
    focalPx: Float,
    viewW: Float,
    viewH: Float,
    maxDistanceM: Double = 500.0,
    maxAngleDeg: Double = 70.0,
): List<CompassPin> = posts.mapNotNull { p ->
    val distance = Geo.distance(position, LatLon(p.lat, p.lon))
    if (distance > maxDistanceM) return@mapNotNull null
    // abs() treats this as a signed offset from heading, and the 70° default keeps tan well away
    // from its 90° pole.
    val angleDeg = Geo.delta(heading, Geo.bearing(position, LatLon(p.lat, p.lon)))
    if (abs(angleDeg) > maxAngleDeg) return@mapNotNull null
    // For example, an angle of 45° with focalPx 800 and viewW 1080 gives x = 540 + 1·800 = 1340,
    // so x can fall past the view edge.
    val x = viewW / 2f + tan(Math.toRadians(angleDeg)).toFloat() * focalPx
    // Distance is floored at 1 m so a post at the user's spot still gets an elevation angle. The
    // angle minus pitch is clamped to ±70° before tan, and it is subtracted because screen y grows
    // downward.
    val y = viewH / 2f - tan(Math.toRadians((Math.toDegrees(atan2(p.elev.toDouble(), distance.coerceAtLeast(1.0))) - pitch).coerceIn(-70.0, 70.0))).toFloat() * focalPx
    CompassPin(p, x, y, distance)
}.sortedByDescending { it.distanceM }
