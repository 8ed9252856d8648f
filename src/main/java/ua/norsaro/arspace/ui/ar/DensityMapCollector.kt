package ua.norsaro.arspace.ui.ar

import kotlinx.coroutines.flow.FlowCollector

internal class DensityMapCollector<T>(
  val downstream: FlowCollector<Unit>,
) : FlowCollector<T> {
  /**
   * The Float result is discarded, and a null element fails the Number cast and throws.
   */
  override suspend fun emit(`value`: T) {
    (`value` as Number).toFloat()
    downstream.emit(Unit)
  }
}
