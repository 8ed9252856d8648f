package ua.norsaro.arspace.ui.ar

import ua.norsaro.arspace.AppState

/** Stops this user's presence in the social repository. */
internal suspend fun AppState.stopFriendsPresence() { social.stopPresence() }
