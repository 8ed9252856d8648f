/*
 * Deletes the given mark via app.social and returns a fixed confirmation message.
 */
package ua.norsaro.arspace.ui.social

import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.data.UserMark

private suspend fun markDetailsDelete(app: AppState, mark: UserMark): String {
    app.social.deleteMark(mark.id)
    return "Мітку видалено"
}
