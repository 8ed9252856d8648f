/*
 * Effect cleanup that clears the controller's keyHandler by setting it to null.
 */
package ua.norsaro.arspace.ui.ar

import androidx.compose.runtime.DisposableEffectResult

import ua.norsaro.arspace.ar.ArController

internal class GlassesKeysDisposable(private val ctl: ArController) : DisposableEffectResult {
    override fun dispose() {
        ctl.keyHandler = null
    }
}
