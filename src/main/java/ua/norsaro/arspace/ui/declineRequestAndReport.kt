/*
 * Calls removeFriend with p's id and returns a fixed request-declined message.
 */
package ua.norsaro.arspace.ui

import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.data.Person

internal suspend fun declineRequestAndReport(app: AppState, p: Person): String {
    app.social.removeFriend(p.id)
    return "Запит відхилено"
}
