/*
 * Deletes a board post through app.board, then either filters it out of the shared posts state and
 * sets a fixed info message, or puts the failure message into info.
 */
package ua.norsaro.arspace.ui.board

import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.data.BoardPost

internal class DeletePostAction(
    private val app: AppState,
    private val post: BoardPost,
    private val posts: androidx.compose.runtime.MutableState<List<BoardPost>?>,
    private val info: androidx.compose.runtime.MutableState<String?>,
) {
    suspend fun execute() {
        runCatching { app.board.deletePost(post.id) }
            .onSuccess {
                // A null list stays null.
                posts.value = posts.value?.filter { it.id != post.id }
                info.value = "Видалено"
            }
            .onFailure { info.value = it.message }
    }
}
