/*
 * Cleanup returned from a Compose DisposableEffect. When a DisplayManager exists, it unregisters
 * the display listener, and it always clears the controller's glasses display.
 */
package ua.norsaro.arspace.ui.ar

import android.hardware.display.DisplayManager

import androidx.compose.runtime.DisposableEffectResult

import ua.norsaro.arspace.ar.ArController

internal class GlassesDisplayDisposable(
    private val displayManager: DisplayManager?,
    private val listener: GlassesDisplayListener,
    private val ctl: ArController,
) : DisposableEffectResult {
    override fun dispose() {
        displayManager?.unregisterDisplayListener(listener)
        ctl.setGlassesDisplay(null)
    }
}
