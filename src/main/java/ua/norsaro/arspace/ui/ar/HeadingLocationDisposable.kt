package ua.norsaro.arspace.ui.ar

import androidx.compose.runtime.DisposableEffectResult

import ua.norsaro.arspace.AppState

/** Зупиняє компас і GPS при виході з AR-екрана. */
class HeadingLocationDisposable(private val app: AppState) : DisposableEffectResult {
    /**
     * Compose calls this on disposal, and heading stops before location.
     */
    override fun dispose() { app.heading.stop(); app.location.stop() }
}
