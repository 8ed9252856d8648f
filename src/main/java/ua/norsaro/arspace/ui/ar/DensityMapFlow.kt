/*
 * Turns nullable density values into Unit signals by collecting upstream through
 * DensityMapCollector, one Unit per value.
 */
package ua.norsaro.arspace.ui.ar

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DensityMapFlow(
  val upstream: Flow<Float?>,
) : Flow<Unit> {
  override suspend fun collect(collector: FlowCollector<Unit>) {
    upstream.collect(DensityMapCollector<Float?>(collector))
  }
}
