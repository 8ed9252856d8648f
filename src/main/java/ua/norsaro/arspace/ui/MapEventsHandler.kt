/*
 * Routes osmdroid map taps into the map screen's Compose state. While a pick is pending
 * (pick.value non-null), a confirmed single tap and a long press both go to mapScreenOnPickAt with
 * the touched point. Otherwise a long press stores the point in chooseAtState and a single tap is
 * left unhandled.
 */
package ua.norsaro.arspace.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint

import ua.norsaro.arspace.AppState

class MapEventsHandler(
    private val pick: MutableState<MapPick?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val app: AppState,
    private val boardReloadState: MutableState<Int>,
    private val newMarkAtState: MutableState<GeoPoint?>,
    private val chooseAtState: MutableState<GeoPoint?>
) : MapEventsReceiver {
    override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean {
        if (p != null && pick.value != null) {
            mapScreenOnPickAt(pick, scope, context, app, boardReloadState, newMarkAtState, p)
            return true
        }
        // Returning false leaves the tap unconsumed for other receivers.
        return false
    }

    override fun longPressHelper(p: GeoPoint?): Boolean {
        if (p == null) return false
        // A long press is always consumed once it has a point.
        if (pick.value != null) mapScreenOnPickAt(pick, scope, context, app, boardReloadState, newMarkAtState, p) else chooseAtState.value = p
        return true
    }
}
