package ua.norsaro.arspace.ui.ar

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CancellationException
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.data.BonusEvent
import ua.norsaro.arspace.data.MarkVisibility
import ua.norsaro.arspace.data.Poi
import ua.norsaro.arspace.ui.social.createMarkWithBonus

// Shares a mark at the POI, queues any earned bonuses and reports the outcome message.
suspend fun createMarkAndReport(
    app: AppState,
    poi: Poi,
    text: String,
    emoji: String,
    share: MarkVisibility,
    bonusQueue: SnapshotStateList<BonusEvent>,
    message: MutableState<String>,
) {
    // Any exception thrown while sharing, except cancellation, becomes the outcome message
    // instead of reaching the caller.
    runCatching {
        createMarkWithBonus(
            app,
            poi.name,
            text,
            emoji,
            poi.lat,
            poi.lon,
            share,
            poi,
        )
    }.onSuccess { (text, events) ->
        bonusQueue.addAll(events)
        message.value = text
    }.onFailure {
        if (it is CancellationException) throw it
        // A fixed fallback text is used when the exception carries no message.
        message.value = it.message ?: "Не вдалося поділитися міткою"
    }
}
