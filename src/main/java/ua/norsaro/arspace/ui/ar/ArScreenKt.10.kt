package ua.norsaro.arspace.ui.ar

import androidx.compose.runtime.MutableState

/** Stores the emoji picked in the mood dialog. */
private fun setMoodEmoji(emojiState: MutableState<String>, value: String) {
    emojiState.value = value
}

/**
 * Sends the mood with trimmed text; a visibility is passed only when sharing is
 * allowed and switched on, otherwise null.
 */
private fun sendMood(
    onSend: (String, String, MarkVisibility?) -> Unit,
    canShare: Boolean,
    emojiState: MutableState<String>,
    textState: MutableState<String>,
    shareState: MutableState<Boolean>,
    visibilityState: MutableState<MarkVisibility>,
) {
    // Only the text is trimmed; the emoji is sent as stored. The visibility keeps its value when
    // null is sent, so it is reused if sharing is switched back on.
    onSend(
        emojiState.value,
        textState.value.trim(),
        if (canShare && shareState.value) visibilityState.value else null,
    )
}
