package ua.norsaro.arspace.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
    title: String,
    description: String,
    visibility: MarkVisibility,
    info: MutableState<String>,
    reload: MutableIntState
) {
    scope.launch {
        // Any failure becomes the exception's message, or a fixed fallback text when that message
        // is null.
        info.value = runCatching {
            val (message, meta) = createMarkWithBonus(
                app, poi.name, title, description, poi.lat, poi.lon, visibility, poi
            )
            // Повідомлення про мітку, а за ним кожен нарахований бонус
            (listOf(message) + meta.map { "+${it.amount} ${it.title}" }).joinToString(" ")
        }.getOrElse { it.message ?: "Не вдалося поділитися міткою" }
        // Bumped after success and failure alike, so every attempt triggers a reload.
        reload.intValue++
    }
}
