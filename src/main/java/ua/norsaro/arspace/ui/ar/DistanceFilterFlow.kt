/*
 * Turns a flow of nullable positions into non-null ones. Each collection passes through
 * DistanceFilterCollector, which drops nulls and any position whose Geo.distance from pos is not
 * above 60.
 */
package ua.norsaro.arspace.ui.ar

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ua.norsaro.arspace.data.LatLon

internal class DistanceFilterFlow(
    private val upstream: Flow<LatLon?>,
    private val pos: LatLon,
) : Flow<LatLon> {
    override suspend fun collect(collector: FlowCollector<LatLon>) {
        upstream.collect(DistanceFilterCollector(collector, pos))
    }
}
