/*
 * Forwards Unit downstream for each incoming value, discarding the value itself, including null
 * and false.
 */
package ua.norsaro.arspace.ui.ar

import kotlinx.coroutines.flow.FlowCollector

internal class VirtualOnMapCollector<T>(
  val downstream: FlowCollector<Unit>,
) : FlowCollector<T> {
  override suspend fun emit(`value`: T) {
    downstream.emit(Unit)
  }
}
