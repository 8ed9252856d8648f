/*
 * Toggles a like for one post in a section list and swaps an updated copy into postsState through
 * boardSectionReplace, building it from the passed post; a failure puts the error message,
 * possibly null, into infoState.
 */
package ua.norsaro.arspace.ui.board

import androidx.compose.runtime.MutableState
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.data.BoardPost

internal suspend fun toggleSectionPostLike(
    app: AppState,
    post: BoardPost,
    postsState: MutableState<List<BoardPost>>,
    infoState: MutableState<String?>,
) {
    runCatching {
        app.board.toggleLike(
            post.id,
            app.board.suggestedName().ifBlank { "Гість" }
        )
    }.onSuccess { (liked, likes) ->
        boardSectionReplace(postsState, post.copy(likes = likes, liked = liked))
    }.onFailure { error -> infoState.value = error.message }
}
