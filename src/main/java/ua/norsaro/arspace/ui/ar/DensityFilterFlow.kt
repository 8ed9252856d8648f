/*
 * Each collection wraps the given collector in a DensityFilterCollector and collects upstream,
 * skipping any float equal to dens.
 */
package ua.norsaro.arspace.ui.ar

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DensityFilterFlow(
    private val upstream: Flow<Float>,
    private val dens: Float,
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect(DensityFilterCollector(collector, dens))
    }
}
