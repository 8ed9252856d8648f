/*
 * Compose effect cleanup that switches the controller's lens grid off when the effect is disposed.
 */
package ua.norsaro.arspace.ui.ar

import androidx.compose.runtime.DisposableEffectResult

import ua.norsaro.arspace.ar.ArController

internal class LensGridDisposable(private val controller: ArController) : DisposableEffectResult {
    override fun dispose() {
        controller.lensGrid = false
    }
}
