/*
 * Adds a comment to a post and writes the outcome into the caller's Compose state.
 */
package ua.norsaro.arspace.ui.board

import androidx.compose.runtime.MutableState
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.data.BoardComment
import ua.norsaro.arspace.data.BoardPost

internal suspend fun submitComment(
    app: AppState,
    post: BoardPost,
    textState: MutableState<String>,
    nameState: MutableState<String>,
    onChanged: (Int) -> Unit,
    commentsState: MutableState<List<BoardComment>?>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    runCatching {
        app.board.addComment(post.id, textState.value.trim(), nameState.value)
    }.onSuccess { comment ->
        commentsState.value = commentsState.value.orEmpty() + comment
        textState.value = ""
        errorState.value = null
        onChanged(commentsState.value?.size ?: 0)
    }.onFailure { errorState.value = it.message }
    // The busy flag is reset after success or failure alike.
    busyState.value = false
}
