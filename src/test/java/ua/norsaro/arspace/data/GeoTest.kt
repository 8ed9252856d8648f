/*
 * Checks the Geo helpers on a sphere. Distance, bearing and destination must agree with each
 * other, angles must wrap into range, and distances must format with Ukrainian units.
 */
package ua.norsaro.arspace.data

import org.junit.Assert.assertEquals
import org.junit.Test

class GeoTest {
    private val lviv = DemoCity.LVIV.point

    @Test fun distanceBearingAndDestinationAgree() {
        // A degree of latitude on the 6371 km sphere; due north is 0°, due east 90°.
        assertEquals(111_195.0, Geo.distance(LatLon(49.0, 24.0), LatLon(50.0, 24.0)), 1.0)
        assertEquals(0.0, Geo.bearing(LatLon(49.0, 24.0), LatLon(50.0, 24.0)), 1e-9)
        assertEquals(90.0, Geo.bearing(LatLon(0.0, 10.0), LatLon(0.0, 11.0)), 1e-9)
        // Going 2 km at 135° from Lviv and then measuring back must give the same distance within
        // 0.5 m and the same bearing within 0.05°.
        val p = Geo.destination(lviv, 135.0, 2_000.0)
        assertEquals(2_000.0, Geo.distance(lviv, p), 0.5)
        assertEquals(135.0, Geo.bearing(lviv, p), 0.05)
        // Across the antimeridian the longitude wraps to -180..180.
        assertEquals(-179.5, Geo.destination(LatLon(0.0, 179.5), 90.0, 111_195.0).lon, 1e-3)
    }

    @Test fun anglesWrapAndDistancesRead() {
        // delta is the signed shortest turn from the first angle to the second: 350→10 is +20,
        // 10→350 is −20, and an exactly opposite pair gives +180.
        assertEquals(20.0, Geo.delta(350.0, 10.0), 1e-9)
        assertEquals(-20.0, Geo.delta(10f, 350.0), 1e-9)
        assertEquals(180.0, Geo.delta(0.0, 180.0), 1e-9)
        // norm maps any angle into 0..360: −90 becomes 270 and 720 becomes 0.
        assertEquals(270.0, Geo.norm(-90.0), 1e-9)
        assertEquals(0.0, Geo.norm(720.0), 1e-9)
        // 350.4 m rounds to whole metres, while 1234 m shows as kilometres with one decimal and a
        // decimal comma.
        assertEquals("350 м", Geo.formatDistance(350.4))
        assertEquals("1,2 км", Geo.formatDistance(1_234.0))
    }
}
