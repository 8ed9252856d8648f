package ua.norsaro.arspace.ui.ar

import androidx.compose.runtime.DisposableEffectResult

/** Turns the torch off when the screen leaves composition. */
class ArTorchDisposer(private val onTorch: (Boolean) -> Unit) : DisposableEffectResult {
    override fun dispose() {
        // Uses the same callback with false, so the torch never stays lit after leaving.
        onTorch(false)
    }
}
