/*
 * Registers the observer while this composable is present, re-running when lifecycle or mapView
 * changes; on disposal it unregisters, then pauses and detaches the map view.
 */
package ua.norsaro.arspace.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import org.osmdroid.views.MapView

@Composable
fun MapViewDisposeEffect(
    lifecycle: Lifecycle,
    observer: LifecycleEventObserver,
    mapView: MapView
) {
    DisposableEffect(lifecycle, mapView) {
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            mapView.onPause()
            mapView.onDetach()
        }
    }
}
