/*
 * Reports a mark with the reason state's current value and returns the social layer's string
 * result.
 */
package ua.norsaro.arspace.ui.social

import androidx.compose.runtime.MutableState
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.data.UserMark

private suspend fun markDetailsReport(app: AppState, mark: UserMark, reason: MutableState<String>): String =
    app.social.report(mark.id, reason.value)
