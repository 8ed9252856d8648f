/*
 * Sets a mark's visibility from the state's current value and returns the message field of the
 * social layer's result.
 */
package ua.norsaro.arspace.ui.social

import androidx.compose.runtime.MutableState
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.data.MarkVisibility
import ua.norsaro.arspace.data.UserMark

private suspend fun markDetailsSetVisibility(app: AppState, mark: UserMark, visibility: MutableState<MarkVisibility>): String =
    app.social.setVisibility(mark.id, visibility.value).message
