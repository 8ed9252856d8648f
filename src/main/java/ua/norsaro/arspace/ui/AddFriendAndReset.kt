package ua.norsaro.arspace.ui

import androidx.compose.runtime.MutableState
import ua.norsaro.arspace.AppState

/** Додає друга за кодом і чистить поле вводу. */
suspend fun addFriendAndReset(app: AppState, code: MutableState<String>): String? {
    val err = app.social.addFriend(code.value)
    // The field is cleared even when addFriend returns an error.
    code.value = ""
    return err
}
