/*
 * Pushes pending board items through app.board.syncPending, shows either the published count or a
 * fixed retry message in info, and always bumps reload.
 */
package ua.norsaro.arspace.ui.board

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ua.norsaro.arspace.AppState

internal class SyncPendingAction(
    private val app: AppState,
    private val info: MutableState<String?>,
    private val reload: MutableIntState,
) {
    suspend fun execute() {
        // A failed sync counts as nothing published.
        val sent = runCatching { app.board.syncPending() }.getOrDefault(0)
        info.value = if (sent > 0) "Опубліковано: $sent"
        else "Сервер поки недоступний — спробуємо пізніше"
        // Changing reload notifies its Compose readers, even when nothing was sent.
        reload.intValue++
    }
}
