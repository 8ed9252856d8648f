package ua.norsaro.arspace.ui.ar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ArStatus
import ua.norsaro.arspace.MainActivity

// Picks between the radar view, the live AR view and the unavailable view.
@Composable
fun ArScreen(
    activity: MainActivity,
    app: AppState,
    onBack: () -> Unit = {},
    onSettings: () -> Unit = {},
    onHome: () -> Unit = {},
    onMap: () -> Unit,
    onMyLocation: () -> Unit,
    onFriends: () -> Unit,
    onOpenPoi: (String) -> Unit,
) {
    // Keyed on Unit, so sensors start once per visit to this screen rather than on each
    // recomposition. Disposal also clears the visible set.
    DisposableEffect(Unit) {
        app.heading.start()
        app.location.start()
        onDispose {
            app.repo.forgetVisible()
            app.heading.stop()
            app.location.stop()
        }
    }

    val preferRadar by app.repo.preferRadar.collectAsStateWithLifecycle()

    if (preferRadar) {
        RadarMode(
            app = app,
            isArDevice = activity.arStatus == ArStatus.Unsupported,
            onMap = onMap,
            onFriends = onFriends,
            onOpenPoi = onOpenPoi,
            onHome = onHome,
            onTryAr = { app.repo.setPreferRadar(false) },
        )
        // Returning here keeps the AR effect below out of composition, so radar mode never
        // requests a session. Switching the preference disposes one branch and composes the other.
        return
    }

    // Only ask for AR while this screen is showing.
    DisposableEffect(Unit) {
        activity.setWantAr(true)
        activity.ensureArSession()
        onDispose {
            // The torch is switched off before the session is released.
            activity.setArTorch(false)
            activity.setWantAr(false)
            activity.setArTorch(false)
            activity.releaseArSession()
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0B1020)),
        contentAlignment = Alignment.TopStart,
    ) {
        when (val s = activity.arStatus) {
            is ArStatus.Ready ->
                ArLive(app, s.session, onBack, onSettings, onHome, onMap, onMyLocation, onFriends, onOpenPoi) { on ->
                    activity.setArTorch(on)
                }
            // onTryAr is null because this device reports AR as unsupported.
            ArStatus.Unsupported ->
                RadarMode(app, isArDevice = true, onMap = onMap, onFriends = onFriends, onOpenPoi = onOpenPoi, onHome = onHome, onTryAr = null)
            else ->
                ArUnavailable(activity, s, onHome, onMap, onFriends) { app.repo.setPreferRadar(true) }
        }
    }
}

private const val RESTORE_OFFER_DELAY_MS = 8_000L

private const val RESTORE_RADIUS_M = 120.0

private const val MANUAL_HERE_ACCURACY_M = 8.0
