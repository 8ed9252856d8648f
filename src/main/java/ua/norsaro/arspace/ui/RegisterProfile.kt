/*
 * Reads the name and emoji from their states, registers them through app.social, then returns a
 * fixed success message for the user.
 */
package ua.norsaro.arspace.ui

import androidx.compose.runtime.MutableState
import ua.norsaro.arspace.AppState

/** Створює профіль і повертає повідомлення для користувача. */
suspend fun registerProfile(app: AppState, name: MutableState<String>,
                            emoji: MutableState<String>): String {
    val n = name.value
    val e = emoji.value
    app.social.register(n, e)
    return "Профіль створено! Поділіться кодом друга з друзями."
}
