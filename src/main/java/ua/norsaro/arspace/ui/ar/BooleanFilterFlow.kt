/*
 * On each collection, sends upstream values through a BooleanFilterCollector, so only booleans
 * unequal to vu reach the collector.
 */
package ua.norsaro.arspace.ui.ar

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BooleanFilterFlow(
    private val upstream: Flow<Boolean>,
    private val vu: Boolean,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(BooleanFilterCollector(collector, vu))
    }
}
