/*
 * Creates a mark at the point via createMarkWithBonus and shows its result's first element, or the
 * failure's message, as a long Toast.
 */
package ua.norsaro.arspace.ui

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CancellationException

import org.osmdroid.util.GeoPoint

import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.data.MarkVisibility
import ua.norsaro.arspace.ui.social.createMarkWithBonus

suspend fun saveMarkWithBonus(
    context: Context,
    state: AppState,
    title: String,
    note: String,
    emoji: String,
    point: GeoPoint,
    visibility: MarkVisibility
) {
    val message = runCatching {
        createMarkWithBonus(
            state,
            title,
            note,
            emoji,
            point.latitude,
            point.longitude,
            visibility,
            null
        ).first
    }.getOrElse {
        // Cancellation is rethrown so a cancelled coroutine stops without a toast; other failures
        // show their message or a fixed fallback text.
        if (it is CancellationException) throw it
        it.message ?: "Не вдалося зберегти мітку"
    }
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}
