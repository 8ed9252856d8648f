package ua.norsaro.arspace.ui.ar

import android.opengl.GLSurfaceView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.ar.core.Session
import com.google.ar.core.exceptions.CameraNotAvailableException
import ua.norsaro.arspace.ar.ArCommand
import ua.norsaro.arspace.ar.ArController
import ua.norsaro.arspace.ui.theme.Palette
import ua.norsaro.arspace.ui.theme.glass

/* ══════════════════════════════════════════════════════════════════════
   3D ICON
   ══════════════════════════════════════════════════════════════════════ */

@Composable
private fun Icon3d() {
    Box(
        Modifier
            .size(84.dp)
            .clip(RoundedCornerShape(24.dp))
            .glass(RoundedCornerShape(24.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Outlined.ViewInAr,
            contentDescription = null,
            tint = Palette.holo,
            modifier = Modifier.size(44.dp),
        )
    }
}

/* ══════════════════════════════════════════════════════════════════════
   AR GL SURFACE — hosts the GLSurfaceView inside the Compose tree
   ══════════════════════════════════════════════════════════════════════ */

@Composable
private fun ArGlSurface(
    ctl: ArController,
    session: Session,
    onError: (String) -> Unit,
) {
    val ctx = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Створюємо GLSurfaceView ОДИН раз per screen.
    val glView = remember {
        GLSurfaceView(ctx).apply {
            // The EGL context may survive a pause, so GL objects need not be rebuilt.
            preserveEGLContextOnPause = true
            setEGLContextClientVersion(2)
            // RGBA 8-8-8-8, 16-bit depth, no stencil.
            setEGLConfigChooser(8, 8, 8, 8, 16, 0)
            setRenderer(ctl.renderer)
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY.toInt()
            setWillNotDraw(false)
        }
    }

    // Keyed on lifecycle and session, so a new session disposes the old observer and pauses the
    // old session. addObserver replays events up to the current state, so an already resumed
    // screen gets ON_RESUME at once.
    DisposableEffect(lifecycle, session) {
        var resumed = false
        val obs = LifecycleEventObserver { _, ev ->
            when (ev) {
                // The flag stops a second resume. If resume throws, it stays false, so pause and
                // dispose skip a session that never started, and the next ON_RESUME tries again.
                Lifecycle.Event.ON_RESUME -> if (!resumed) {
                    try {
                        session.resume()
                        glView.onResume()
                        resumed = true
                        ctl.send(ArCommand.SessionResumed)
                    } catch (e: CameraNotAvailableException) {
                        onError("Камера зайнята іншим застосунком")
                    } catch (e: Exception) {
                        onError("Не вдалося запустити камеру: ${e.message}")
                    }
                }
                Lifecycle.Event.ON_PAUSE -> {
                    if (resumed) {
                        // glassesOut звільняємо ПЕРЕД session.pause().
                        glView.onPause()
                        ctl.glassesOut.releaseNow()
                        session.pause()
                        resumed = false
                    }
                }
                else -> {}
            }
        }
        lifecycle.addObserver(obs)
        // Leaving composition while resumed runs the same pause order, so the camera is not left
        // running.
        onDispose {
            lifecycle.removeObserver(obs)
            if (resumed) {
                glView.onPause()
                ctl.glassesOut.releaseNow()
                session.pause()
                resumed = false
            }
        }
    }

    AndroidView(
        factory = { glView },
        modifier = Modifier.fillMaxSize(),
    )
}
