package ua.norsaro.arspace.ui.ar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Navigation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ar.ArCommand
import ua.norsaro.arspace.ar.ArController
import ua.norsaro.arspace.ar.NavTarget
import ua.norsaro.arspace.ar.ObjInfo
import ua.norsaro.arspace.ar.SharePurpose
import ua.norsaro.arspace.data.Poi
import ua.norsaro.arspace.ui.components.PillButton
import ua.norsaro.arspace.ui.theme.Palette

// Action buttons for the selected POI. The second row is shown only when the POI
// has a hologram or is the last visited landmark.
@Composable
private fun PoiActions(
    poi: Poi,
    onOpenPoi: (String) -> Unit,
    app: AppState,
    selectedPoi: MutableState<String?>,
    message: MutableState<String?>,
    lastLandmark: MutableState<String?>,
    scope: CoroutineScope,
    ctl: ArController,
    holoCache: SnapshotStateMap<String, HoloModel>,
    showMood: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            PillButton("Детальніше") { onOpenPoi(poi.id) }
            PillButton("Вести", icon = Icons.Rounded.Navigation, color = Palette.Green) {
                app.navTarget.value = NavTarget(poi.lat, poi.lon, poi.name, "🏛")
                // The navigation target is set first, then the selection is cleared, so the nav
                // target carries the POI's data on its own.
                selectedPoi.value = null
                message.value = "Ведемо до «${poi.name}» — ідіть за стрілками"
            }
        }
        // This guard matches the two inner conditions, so the Column never gets an empty second
        // row.
        if (poi.hasHologram || poi.id == lastLandmark.value) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                if (poi.hasHologram) {
                    PillButton("Голограма", icon = Icons.Outlined.History, color = Color(0x55FFFFFF)) {
                        placeHologramFor(message, scope, holoCache, ctl, poi)
                    }
                }
                // Mood is offered only for the POI whose id equals the last visited landmark.
                if (poi.id == lastLandmark.value) {
                    PillButton("Настрій", icon = Icons.Rounded.Add, color = Color(0x55FFFFFF)) { showMood.value = true }
                }
            }
        }
    }
}

private fun shareSelectedObj(ctl: ArController, selectedObj: ObjInfo) {
    ctl.send(ArCommand.Share(selectedObj.id, SharePurpose.PUBLISH))
}

private fun replaySelectedObj(ctl: ArController, selectedObj: ObjInfo) {
    ctl.send(ArCommand.Replay(selectedObj.id))
}

private fun removeSelectedObj(
    ctl: ArController,
    selectedObj: ObjInfo,
    pid: String?,
    published: Boolean,
    saveScope: CoroutineScope,
    boardPosts: SnapshotStateMap<String, BoardPost>,
    app: AppState,
) {
    // Remove is sent even when pid is null.
    ctl.send(ArCommand.Remove(selectedObj.id))
    // The board post is saved only when there is a post id and it has not been published. The save
    // runs in saveScope after Remove has already been sent, so removal never waits for it.
    if (pid != null && !published) saveScope.launch { saveBoardPost(boardPosts, pid, app) }
}
