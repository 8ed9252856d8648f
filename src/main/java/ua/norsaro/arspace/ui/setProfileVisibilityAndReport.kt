package ua.norsaro.arspace.ui

import ua.norsaro.arspace.AppState

/**
 * Only publicProfile is passed; the message follows v, not a server reply.
 */
internal suspend fun setProfileVisibilityAndReport(app: AppState, v: Boolean): String {
    app.social.updateProfile(publicProfile = v)
    return if (v) "Профіль видно в «Спільноті»" else "Профіль приховано"
}
