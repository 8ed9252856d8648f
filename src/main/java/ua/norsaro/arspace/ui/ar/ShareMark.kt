package ua.norsaro.arspace.ui.ar

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CancellationException
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.data.BonusEvent
import ua.norsaro.arspace.data.MarkVisibility
import ua.norsaro.arspace.data.Poi
import ua.norsaro.arspace.ui.social.createMarkWithBonus

/**
 * Pins a brand-new text/emoji mark to [poi]. Any bonus events returned with it are
 * added to the on-screen bonus queue.
 */
internal suspend fun shareMark(
    app: AppState,
    poi: Poi,
    emoji: String,
    text: String,
    visibility: MarkVisibility,
    bonusQueue: SnapshotStateList<BonusEvent>,
    message: MutableState<String?>,
) {
    // Text is passed before emoji here, the reverse of this function's parameter order. Bonuses
    // are queued only on success.
    runCatching { createMarkWithBonus(app, poi.name, text, emoji, poi.lat, poi.lon, visibility, poi) }
        .onSuccess { (m, bonuses) -> bonusQueue.addAll(bonuses); message.value = m }
        .onFailure { if (it is CancellationException) throw it; message.value = it.message ?: "Не вдалося поділитися міткою" }
}
