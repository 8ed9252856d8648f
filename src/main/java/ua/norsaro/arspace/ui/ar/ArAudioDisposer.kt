package ua.norsaro.arspace.ui.ar

import androidx.compose.runtime.DisposableEffectResult
import ua.norsaro.arspace.ar.ArAudioPlayer

/** Releases the AR audio player on dispose. */
class ArAudioDisposer(private val audio: ArAudioPlayer) : DisposableEffectResult {
    /**
     * Called when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        audio.release()
    }
}
