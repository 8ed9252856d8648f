package ua.norsaro.arspace.ui.ar

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ar.ArCommand
import ua.norsaro.arspace.ar.ArController
import ua.norsaro.arspace.ar.ArEvent
import ua.norsaro.arspace.ar.Brush
import ua.norsaro.arspace.ar.DrawTool
import ua.norsaro.arspace.data.BoardPost
import ua.norsaro.arspace.data.Geo
import ua.norsaro.arspace.data.LatLon

private fun arLiveStartDrawing(
    ctl: ArController,
    selectedPoiDelegate: MutableState<String?>,
    drawToolDelegate: MutableState<DrawTool>,
    drawColorDelegate: MutableIntState,
    drawWidthDelegate: MutableFloatState,
    drawDistDelegate: MutableFloatState,
    drawBrushDelegate: MutableState<Brush>,
) {

    // Selection is cleared before drawing starts; brush settings follow BeginDraw.
    selectedPoiDelegate.value = null
    ctl.send(ArCommand.BeginDraw)
    ctl.send(
        ArCommand.SetBrush(
            tool = drawToolDelegate.value,
            colorArgb = drawColorDelegate.intValue,
            widthM = drawWidthDelegate.floatValue,
            distM = drawDistDelegate.floatValue,
            brush = drawBrushDelegate.value,
        )
    )
}

/**
 * First present source wins: drawing, then window, cloud, model; null when none is set.
 */
private fun arLiveShareGeometry(info: ArEvent.ShareInfo): Pair<String, JSONObject>? {
    info.drawing?.let {
        return "drawing" to it.simplified().toGeometry()
    }
    info.window?.let { base ->
        val scale = info.modelScale.coerceIn(0.1f, 10f)
        return "window" to base.copy(
            w = (base.w * scale).coerceIn(0.2f, 6f),
            h = (base.h * scale).coerceIn(0.15f, 4f),
        ).toGeometry()
    }
    info.cloud?.let {
        return "cloud" to it.toGeometry(info.modelScale.coerceIn(0.02f, 30f), info.modelYawDeg)
    }
    info.modelId?.let {
        return "model" to JSONObject()
            .put("v", 1)
            .put("model", it)
            .put("scale", info.modelScale.coerceIn(0.02f, 30f))
            .put("yaw", info.modelYawDeg)
    }
    return null
}

/**
 * An id saved in this session takes precedence over the one carried by the event.
 */
private fun arLivePostIdOf(
    savedPost: SnapshotStateMap<Long, String>,
    info: ArEvent.ShareInfo,
): String? = savedPost[info.id] ?: info.postId

// Uses the object's own fix first, then the demo city, the manual position and a fresh
// phone fix; the coarse app position is the last resort and is marked approximate.
private fun arLiveGeoOf(
    app: AppState,
    info: ArEvent.ShareInfo,
): GeoPick? {
    // Both coordinates are required; accuracy may stay null.
    info.lat?.let { lat ->
        info.lon?.let { lon ->
            return GeoPick(lat, lon, info.geoAccuracy?.toDouble(), approximate = false)
        }
    }
    app.repo.demoCity.value?.let { base ->
        val p = Geo.destination(base.point, info.bearingDeg, info.distanceM)
        // Demo city always reports a fixed 5 m, whatever the reliability.
        return GeoPick(p.lat, p.lon, accuracyM = 5.0, approximate = false)
    }
    app.repo.manualHere.value?.let { base ->
        val p = Geo.destination(base.point, info.bearingDeg, info.distanceM)
        // Manual position: 8 m if the placement is reliable, else the distance is added, so 20 m
        // away gives 28 m.
        val err = if (info.reliable) 8.0 else info.distanceM + 8.0
        return GeoPick(p.lat, p.lon, accuracyM = err, approximate = false)
    }
    app.location.fresh()?.let { phone ->
        val p = Geo.destination(LatLon(phone.latitude, phone.longitude), info.bearingDeg, info.distanceM)
        // Phone accuracy plus the object's distance when the placement isn't reliable: 12 m
        // accuracy at 30 m gives 42 m.
        val err = phone.accuracy + if (info.reliable) 0.0 else info.distanceM
        return GeoPick(p.lat, p.lon, accuracyM = err.toDouble(), approximate = false)
    }
    return app.position.value?.let { GeoPick(it.lat, it.lon, accuracyM = null, approximate = true) }
}

private fun arLiveApproxNote(app: AppState): String =
    if (app.location.preciseAllowed()) {
        "Збережено на телефоні. GPS ще не визначив місце точно — підійдіть до вікна чи вийдіть надвір, координати уточняться самі"
    } else {
        "Збережено на телефоні, але телефон дає лише приблизне місце (±2 км). Дозвольте точну геолокацію — інакше мітка опиниться в іншому районі"
    }

private fun arLiveSetCaption(
    saveScope: CoroutineScope,
    app: AppState,
    boardPosts: SnapshotStateMap<String, BoardPost>,
    ctl: ArController,
    messageDelegate: MutableState<String>,
    objId: Long,
    postId: String,
    caption: String,
) {
    saveScope.launch {
        runCatching { app.board.updateCaption(postId, caption) }
            .onSuccess {
                boardPosts[it.id] = it
                // The AR object is relinked with the id and title returned by the update.
                ctl.send(ArCommand.SetPostId(objId, it.id, postTitle(it)))
                messageDelegate.value = if (caption.isBlank()) "Коментар прибрано" else "Коментар збережено ✓"
            }.onFailure {
                messageDelegate.value = it.message ?: "Не вдалося зберегти коментар"
            }
    }
}
