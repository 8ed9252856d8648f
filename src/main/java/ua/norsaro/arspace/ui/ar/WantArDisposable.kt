package ua.norsaro.arspace.ui.ar

import androidx.compose.runtime.DisposableEffectResult

import ua.norsaro.arspace.MainActivity

/** Під час виходу з AR-екрана знімає прапорець wantAr. */
class WantArDisposable(private val activity: MainActivity) : DisposableEffectResult {
    /**
     * Compose calls this when the owning effect leaves composition or restarts.
     */
    override fun dispose() { activity.wantAr = false }
}
