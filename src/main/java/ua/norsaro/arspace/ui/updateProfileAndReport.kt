/*
 * Passes name and emoji to updateProfile, then returns a fixed saved message.
 */
package ua.norsaro.arspace.ui

import ua.norsaro.arspace.AppState

internal suspend fun updateProfileAndReport(app: AppState, name: String, emoji: String): String {
    app.social.updateProfile(name, emoji)
    return "Збережено"
}
