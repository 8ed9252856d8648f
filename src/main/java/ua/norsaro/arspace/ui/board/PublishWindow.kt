/*
 * Publishes a window mark through app.board and hands a single status string to onDone, on success
 * or on failure.
 */
package ua.norsaro.arspace.ui.board

import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ar.WindowSpec
import ua.norsaro.arspace.data.LatLon
import ua.norsaro.arspace.data.MarkVisibility

internal suspend fun publishWindow(
    app: AppState,
    name: String,
    caption: String,
    visibility: MarkVisibility,
    at: LatLon,
    spec: WindowSpec,
    onDone: (String) -> Unit,
) {
    // Exceptions from toGeometry or publish are caught, so onDone gets the response message, the
    // exception's message, or fixed fallback text.
    val msg = runCatching {
        app.board.publish(
            name = name,
            caption = caption,
            visibility = visibility,
            lat = at.lat,
            lon = at.lon,
            elev = 0.5f,
            kind = "window",
            geometry = spec.toGeometry(),
        ).message
    }.getOrElse { it.message ?: "Не вдалося опублікувати" }
    onDone(msg)
}
