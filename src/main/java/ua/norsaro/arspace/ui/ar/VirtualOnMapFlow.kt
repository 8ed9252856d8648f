/*
 * Turns nullable virtual-on flags into Unit signals through VirtualOnMapCollector, one Unit per
 * upstream flag.
 */
package ua.norsaro.arspace.ui.ar

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class VirtualOnMapFlow(
  val upstream: Flow<Boolean?>,
) : Flow<Unit> {
  override suspend fun collect(collector: FlowCollector<Unit>) {
    upstream.collect(VirtualOnMapCollector<Boolean?>(collector))
  }
}
