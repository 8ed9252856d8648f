package ua.norsaro.arspace.ui.ar

import androidx.compose.runtime.MutableState
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.data.BoardPost

/**
 * Reports a board post. The report needs the target post id *and* the reporter's board name
 * (a guest name when blank); the outcome (and any error) is written to [message].
 */
internal suspend fun reportPost(
    app: AppState,
    post: BoardPost,
    reason: String,
    message: MutableState<String?>,
) {
    // A blank suggested name is replaced by the guest name. On success the returned string becomes
    // the message.
    runCatching { app.board.report(post.id, reason, app.board.suggestedName().ifBlank { "Гість" }) }
        .onSuccess { message.value = it }
        .onFailure { message.value = it.message ?: "Не вдалося надіслати скаргу" }
}
