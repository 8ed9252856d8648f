/*
 * Saves a window mark on the phone under a name from suggestedName, then reports a status string
 * to onDone.
 */
package ua.norsaro.arspace.ui.board

import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ar.WindowSpec
import ua.norsaro.arspace.data.LatLon

internal suspend fun saveWindowOnPhone(
    app: AppState,
    caption: String,
    at: LatLon,
    spec: WindowSpec,
    onDone: (String) -> Unit,
) {
    // Success yields fixed text that ignores saveOnPhone's result, while a thrown exception yields
    // its message or a fallback.
    val msg = runCatching {
        app.board.saveOnPhone(
            name = app.board.suggestedName(),
            caption = caption,
            lat = at.lat,
            lon = at.lon,
            elev = 0.5f,
            kind = "window",
            geometry = spec.toGeometry(),
        )
        "Вікно збережено на телефоні — побачите його тут через AR-камеру. Опублікувати можна будь-коли"
    }.getOrElse { it.message ?: "Не вдалося зберегти" }
    onDone(msg)
}
