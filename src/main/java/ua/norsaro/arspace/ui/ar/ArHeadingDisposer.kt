/*
 * Clears both rotation hooks, the heading's onRotation callback and the controller's
 * sensorRotation, when the Compose effect that returned this disposer is disposed.
 */
package ua.norsaro.arspace.ui.ar

import androidx.compose.runtime.DisposableEffectResult
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ar.ArController

/** Detaches the heading sensor callbacks on dispose. */
class ArHeadingDisposer(private val app: AppState, private val ctl: ArController) : DisposableEffectResult {
    override fun dispose() {
        app.heading.onRotation = null
        ctl.sensorRotation = null
    }
}
