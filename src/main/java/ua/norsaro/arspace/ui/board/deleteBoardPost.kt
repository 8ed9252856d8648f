/*
 * Deletes the post held in postState through app.board and reports the outcome through onMessage;
 * onChanged and onDismiss run only after the delete succeeds.
 */
package ua.norsaro.arspace.ui.board

import androidx.compose.runtime.MutableState
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.data.BoardPost

internal suspend fun deleteBoardPost(
    app: AppState,
    postState: MutableState<BoardPost>,
    onMessage: (String) -> Unit,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
) {
    // runCatching also catches coroutine cancellation.
    runCatching {
        app.board.deletePost(postState.value.id)
    }.onSuccess {
        onMessage("Видалено")
        onChanged()
        onDismiss()
    }.onFailure { onMessage(it.message ?: "Не вдалося видалити") }
}
