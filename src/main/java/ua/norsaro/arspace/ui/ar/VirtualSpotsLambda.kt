/*
 * Lists post specs for VirtualUkraine spots near pos, using the controller's current virtual
 * density.
 */
package ua.norsaro.arspace.ui.ar

import ua.norsaro.arspace.ar.ArController
import ua.norsaro.arspace.ar.PostSpec
import ua.norsaro.arspace.ar.VirtualUkraine
import ua.norsaro.arspace.data.LatLon

internal class VirtualSpotsLambda(
  val pos: LatLon,
  val ctl: ArController,
) {
  suspend fun invoke(): List<PostSpec> {
    return VirtualUkraine.near(
          pos.lat,
          pos.lon,
          250.0,
          ctl.virtualDensity,
        )
        .mapNotNull { sp ->
      try {
        VirtualUkraine.spec(sp)
      } catch (_: Throwable) {
        null
      }
    }
  }
}
