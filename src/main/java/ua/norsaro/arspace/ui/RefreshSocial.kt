package ua.norsaro.arspace.ui

import ua.norsaro.arspace.AppState

/** Оновлює дані соцмережі. */
suspend fun refreshSocial(app: AppState): String? =
    run { app.social.refresh(); null }
