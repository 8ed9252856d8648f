package ua.norsaro.arspace.ui

import ua.norsaro.arspace.AppState

/** Надсилає відгук. */
suspend fun submitFeedback(app: AppState, kind: String, text: String,
                           name: String, contact: String): String? =
    app.social.sendFeedback(kind, text, name, contact)
