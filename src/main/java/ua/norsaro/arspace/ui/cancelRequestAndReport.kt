package ua.norsaro.arspace.ui

import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.data.Person

/**
 * Shares removeFriend with declineRequestAndReport; only the returned text differs.
 */
internal suspend fun cancelRequestAndReport(app: AppState, p: Person): String {
    app.social.removeFriend(p.id)
    return "Запит скасовано"
}
