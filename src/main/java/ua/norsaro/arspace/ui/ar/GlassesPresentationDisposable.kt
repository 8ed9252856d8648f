/*
 * Effect cleanup paired with GlassesScreen. A null screen skips dismissal, but glassesOut is
 * always detached by attaching a null surface with zero size.
 */
package ua.norsaro.arspace.ui.ar

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import ua.norsaro.arspace.ar.ArController

/** Закриває презентацію окулярів (помилки ігноруються) і від'єднує вихід окулярів. */
internal class GlassesPresentationDisposable(
    private val screen: GlassesScreen?,
    private val scope: DisposableEffectScope,
    private val ctl: ArController,
) : DisposableEffectResult {
    override fun dispose() {
        screen?.let { runCatching { it.dismiss() } }
        ctl.glassesOut.attach(null, 0, 0)
    }
}
