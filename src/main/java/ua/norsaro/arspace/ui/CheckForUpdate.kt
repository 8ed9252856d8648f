package ua.norsaro.arspace.ui

import ua.norsaro.arspace.AppState

/** Перевіряє, чи є нова версія на сервері. */
suspend fun checkForUpdate(app: AppState): String {
    // A null result means no newer version; otherwise its versionName is shown.
    val v = app.social.checkUpdate()
    return if (v != null) "Доступна версія ${v.versionName} — натисніть банер угорі, щоб завантажити"
    else "У вас остання версія"
}
