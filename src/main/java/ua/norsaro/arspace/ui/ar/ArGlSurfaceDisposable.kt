/*
 * Serves as the cleanup result of a Compose disposable effect. On dispose it unregisters the
 * lifecycle observer, then passes the captured resumed flag, GL view, controller and session to
 * pauseArGlSurface.
 */
package ua.norsaro.arspace.ui.ar

import android.opengl.GLSurfaceView
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.ar.core.Session
import kotlin.jvm.internal.Ref
import ua.norsaro.arspace.ar.ArController

internal class ArGlSurfaceDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val resumed: Ref.BooleanRef,
    private val glView: GLSurfaceView,
    private val controller: ArController,
    private val session: Session,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        pauseArGlSurface(resumed, glView, controller, session)
    }
}
