package ua.norsaro.arspace.ui.ar

import kotlinx.coroutines.flow.FlowCollector

internal class VirtualOnMapCollector<T>(
  val downstream: FlowCollector<Unit>,
) : FlowCollector<T> {
  override suspend fun emit(`value`: T) {
    // The cast is to non-null Boolean, so a null element throws here instead of reaching
    // downstream.
    `value` as Boolean
    downstream.emit(Unit)
  }
}
