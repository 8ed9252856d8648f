/*
 * Deletes one board comment through app.board and, only after that call succeeds, removes it
 * locally and reports the remaining count; a thrown failure leaves the list untouched and sets
 * error.
 */
package ua.norsaro.arspace.ui.board

import androidx.compose.runtime.MutableState
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.data.BoardComment

internal class DeleteCommentAction(
    private val app: AppState,
    private val comment: BoardComment,
    private val onChanged: (Int) -> Unit,
    private val comments: MutableState<List<BoardComment>?>,
    private val error: MutableState<String?>,
) {
    suspend fun execute() {
        runCatching { app.board.deleteComment(comment.id) }
            .onSuccess {
                comments.value = comments.value?.filter { c -> c.id != comment.id }
                // A null list reports 0.
                onChanged(comments.value?.size ?: 0)
            }
            .onFailure { error.value = it.message }
    }
}
