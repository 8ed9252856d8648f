/*
 * Turns nullable positions into Unit signals: each collect subscribes upstream anew, wrapping the
 * collector in PositionMapCollector, one Unit per position.
 */
package ua.norsaro.arspace.ui.ar

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ua.norsaro.arspace.data.LatLon

internal class PositionMapFlow(
  val upstream: Flow<LatLon?>,
) : Flow<Unit> {
  override suspend fun collect(collector: FlowCollector<Unit>) {
    upstream.collect(PositionMapCollector<LatLon?>(collector))
  }
}
