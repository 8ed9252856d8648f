/*
 * Deletes the account through app.social, then returns a fixed confirmation message.
 */
package ua.norsaro.arspace.ui

import ua.norsaro.arspace.AppState

internal suspend fun deleteAccountAndReport(app: AppState): String {
    app.social.deleteAccount()
    return "Акаунт видалено"
}
