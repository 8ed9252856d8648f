/*
 * Toggles the like on the current post for the suggested name, or a fixed fallback when it is
 * blank, and writes the returned liked flag and count into postState.
 */
package ua.norsaro.arspace.ui.board

import androidx.compose.runtime.MutableState
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.data.BoardPost

internal suspend fun toggleBoardPostLike(
    app: AppState,
    postState: MutableState<BoardPost>,
    onMessage: (String) -> Unit,
) {
    runCatching {
        app.board.toggleLike(
            postState.value.id,
            app.board.suggestedName().ifBlank { "Гість" }
        )
    }.onSuccess { (liked, likes) ->
        postState.value = postState.value.copy(likes = likes, liked = liked)
    }.onFailure { onMessage(it.message ?: "Не вдалося") }
}
