/*
 * Cleanup returned from a Compose DisposableEffect: when disposed, it sets the controller's
 * ambient theme to null and then stops the sound.
 */
package ua.norsaro.arspace.ui.ar

import androidx.compose.runtime.DisposableEffectResult

import ua.norsaro.arspace.ar.AmbientSound
import ua.norsaro.arspace.ar.ArController

internal class AmbientSoundDisposable(
    private val controller: ArController,
    private val sound: AmbientSound,
) : DisposableEffectResult {
    override fun dispose() {
        controller.ambientTheme = null
        sound.stop()
    }
}
