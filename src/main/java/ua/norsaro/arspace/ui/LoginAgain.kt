/*
 * Signs in through app.social.login with the key's current text, then returns a fixed greeting.
 */
package ua.norsaro.arspace.ui

import androidx.compose.runtime.MutableState
import ua.norsaro.arspace.AppState

/** Входить у акаунт за ключем. */
suspend fun loginAgain(app: AppState, key: MutableState<String>): String {
    val k = key.value
    app.social.login(k)
    return "Вітаємо знову!"
}
