package ua.norsaro.arspace.ui.ar

import android.location.Location
import kotlinx.coroutines.flow.FlowCollector
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ar.ArController
import ua.norsaro.arspace.ar.GeoFix

/** Feeds GPS fixes to the AR controller unless a demo city or a manual position is active. */
internal class LocationFixCollector(
    private val app: AppState,
    private val ctl: ArController,
) : FlowCollector<Location?> {
    override suspend fun emit(loc: Location?) {
        // Null locations are dropped, and an active demo city or manual position suppresses every
        // fix, so the controller only gets GPS while both are unset.
        if (loc != null && app.repo.demoCity.value == null && app.repo.manualHere.value == null) {
            ctl.pushFix(
                GeoFix(
                    loc.latitude,
                    loc.longitude,
                    // Fixes without an accuracy estimate are treated as 50 m accurate
                    if (loc.hasAccuracy()) loc.accuracy else 50f,
                    loc.elapsedRealtimeNanos,
                )
            )
        }
    }
}
