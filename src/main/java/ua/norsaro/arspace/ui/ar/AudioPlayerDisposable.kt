/*
 * Compose effect cleanup that releases the player the state holds when disposal runs, and does
 * nothing if it is null.
 */
package ua.norsaro.arspace.ui.ar

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import ua.norsaro.arspace.ar.ArAudioPlayer

private class AudioPlayerDisposable(private val audio: MutableState<ArAudioPlayer?>) : DisposableEffectResult {
    override fun dispose() {
        audio.value?.release()
    }
}
