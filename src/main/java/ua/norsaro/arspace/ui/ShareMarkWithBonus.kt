/*
 * Creates a mark at the poi's coordinates in a coroutine and always calls onDone with one summary
 * string, whether it succeeds or fails.
 */
package ua.norsaro.arspace.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.data.MarkVisibility
import ua.norsaro.arspace.data.Poi
import ua.norsaro.arspace.ui.social.createMarkWithBonus

internal fun ShareMarkWithBonus(
    scope: CoroutineScope,
    app: AppState,
    poi: Poi,
    note: String,
    emoji: String,
    visibility: MarkVisibility,
    onDone: (String) -> Unit,
) {
    scope.launch {
        // On failure the exception's own message is passed on, with a fixed text as fallback when
        // it has none.
        onDone(runCatching {
            // Example: message "Done" with one bonus of amount 5 titled "XP" gives "Done +5 XP".
            val (message, bonuses) = createMarkWithBonus(
                app, poi.name, note, emoji, poi.lat, poi.lon, visibility, poi
            )
            // Повідомлення про мітку, а за ним кожен нарахований бонус
            (listOf(message) + bonuses.map { "+${it.amount} ${it.title}" }).joinToString(" ")
        }.getOrElse { it.message ?: "Не вдалося поділитися міткою" })
    }
}
