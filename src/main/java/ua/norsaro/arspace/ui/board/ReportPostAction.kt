/*
 * Files a report on one post through app.board and shows the call's returned text, or the failure
 * message, in info.
 */
package ua.norsaro.arspace.ui.board

import androidx.compose.runtime.MutableState
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.data.BoardPost

internal class ReportPostAction(
    private val app: AppState,
    private val post: BoardPost,
    private val info: MutableState<String?>,
) {
    suspend fun execute() {
        runCatching {
            // A blank suggested name falls back to a fixed label, and a throw here also ends in
            // onFailure.
            val reporter = app.board.suggestedName().ifBlank { "Гість" }
            app.board.report(post.id, "Скарга зі стрічки", reporter)
        }
            .onSuccess { info.value = it }
            .onFailure { info.value = it.message }
    }
}
