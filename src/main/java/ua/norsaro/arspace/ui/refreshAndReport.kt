/*
 * Calls app.social.refresh and returns fixed text; nothing from refresh is read.
 */
package ua.norsaro.arspace.ui

import ua.norsaro.arspace.AppState

internal suspend fun refreshAndReport(app: AppState): String {
    app.social.refresh()
    return "Сервер збережено"
}
