package ua.norsaro.arspace.ui.ar

import kotlinx.coroutines.flow.FlowCollector
import ua.norsaro.arspace.data.LatLon

internal class PositionMapCollector<T>(
  val downstream: FlowCollector<Unit>,
) : FlowCollector<T> {
  /**
   * The cast only checks the element type. The value is then dropped, so downstream learns only
   * that a position arrived, null included.
   */
  override suspend fun emit(`value`: T) {
    `value` as LatLon?
    downstream.emit(Unit)
  }
}
