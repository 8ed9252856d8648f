/*
 * Sends a complaint about the current post through app.board, shows the text that report returns,
 * then closes; on failure it only shows a message.
 */
package ua.norsaro.arspace.ui.board

import androidx.compose.runtime.MutableState
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.data.BoardPost

internal suspend fun reportBoardPost(
    app: AppState,
    postState: MutableState<BoardPost>,
    onMessage: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    runCatching {
        app.board.report(
            postState.value.id,
            "Скарга з мапи",
            app.board.suggestedName().ifBlank { "Гість" }
        )
    }.onSuccess {
        onMessage(it)
        onDismiss()
    }.onFailure { onMessage(it.message ?: "Не вдалося надіслати скаргу") }
}
