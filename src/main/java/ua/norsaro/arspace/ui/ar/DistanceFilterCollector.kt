package ua.norsaro.arspace.ui.ar

import kotlinx.coroutines.flow.FlowCollector
import ua.norsaro.arspace.data.Geo
import ua.norsaro.arspace.data.LatLon

/** Passes on only positions more than 60 m away from [pos]. */
internal class DistanceFilterCollector(
    private val downstream: FlowCollector<LatLon>,
    private val pos: LatLon,
) : FlowCollector<LatLon?> {
    override suspend fun emit(value: LatLon?) {
        // Null positions are dropped; a position exactly 60 m away is dropped too.
        if (value != null && Geo.distance(value, pos) > 60.0) {
            downstream.emit(value)
        }
    }
}
