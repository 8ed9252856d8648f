package ua.norsaro.arspace.ui.ar

import kotlinx.coroutines.flow.FlowCollector

internal class PositionMapCollector<T>(
  val downstream: FlowCollector<Unit>,
) : FlowCollector<T> {
  /**
   * The value is dropped, so downstream learns only that a position arrived, null included.
   */
  override suspend fun emit(`value`: T) {
    downstream.emit(Unit)
  }
}
