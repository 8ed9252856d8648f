package ua.norsaro.arspace.ui.ar

import ua.norsaro.arspace.data.BoardPost
import ua.norsaro.arspace.data.Geo
import ua.norsaro.arspace.data.LatLon

// Orders board posts by their distance from the given position.
internal class DistanceComparator(
    private val pos: LatLon,
) : Comparator<BoardPost> {
    /**
     * Equal distances give 0, so a stable sort keeps those posts in their given order.
     */
    override fun compare(a: BoardPost, b: BoardPost): Int {
        val da = Geo.distance(pos, LatLon(a.lat, a.lon))
        val db = Geo.distance(pos, LatLon(b.lat, b.lon))
        return compareValues(da, db)
    }
}
