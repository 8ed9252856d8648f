/*
 * Launches an update check in the given scope and writes the result message into the shared info
 * state, opening the download link when a newer version exists.
 */
package ua.norsaro.arspace.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ua.norsaro.arspace.AppState

internal fun CheckForUpdates(
    scope: CoroutineScope,
    app: AppState,
    context: Context,
    info: MutableState<String>,
    openUrl: (Context, String) -> Unit
) {
    scope.launch {
        // Any exception from the check or from opening the link is caught, and the user sees the
        // no-connection message instead.
        info.value = runCatching {
            val update = app.social.checkUpdate()
            if (update != null) {
                openUrl(context, app.social.downloadUrl(update)!!)
                "Завантажуємо версію ${update.versionName}"
            } else {
                "У вас остання версія"
            }
        }.getOrElse { "Немає зв'язку із сервером — спробуйте пізніше" }
    }
}
