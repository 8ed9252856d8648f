/*
 * Forwards downstream only floats unequal to dens. The IEEE comparison lets NaN through and treats
 * -0.0 as equal to 0.0.
 */
package ua.norsaro.arspace.ui.ar

import kotlinx.coroutines.flow.FlowCollector

internal class DensityFilterCollector(
    private val downstream: FlowCollector<Float>,
    private val dens: Float,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        if (value != dens) {
            downstream.emit(value)
        }
    }
}
