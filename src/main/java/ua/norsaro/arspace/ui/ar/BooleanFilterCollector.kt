/*
 * Forwards to the downstream collector only the booleans that differ from vu; values equal to vu
 * are dropped.
 */
package ua.norsaro.arspace.ui.ar

import kotlinx.coroutines.flow.FlowCollector

internal class BooleanFilterCollector(
    private val downstream: FlowCollector<Boolean>,
    private val vu: Boolean,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value != vu) {
            downstream.emit(value)
        }
    }
}
