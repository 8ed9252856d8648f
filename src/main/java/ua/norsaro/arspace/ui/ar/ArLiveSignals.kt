/*
 * Waits for the first signal from the position, the virtual toggle or the virtual density, each
 * passed through its filter against a given value and reduced to Unit.
 */
package ua.norsaro.arspace.ui.ar

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ar.ArController
import ua.norsaro.arspace.data.LatLon

internal class ArLiveSignals(
  val app: AppState,
  val ctl: ArController,
  val pos: LatLon,
  val vu: Boolean,
  val dens: Float,
) {
  // Suspends until any of the three filtered sources emits.
  suspend fun invoke() {
    // merge collects all three concurrently; first() cancels them after one Unit, and throws
    // NoSuchElementException if all complete without emitting.
    merge(
      PositionMapFlow(
            DistanceFilterFlow(app.position, pos)
          ),
      VirtualOnMapFlow(BooleanFilterFlow(ctl.virtualOn, vu)),
      DensityMapFlow(DensityFilterFlow(ctl.virtualDensityFlow, dens)),
    )
      .first()
  }
}
