/*
 * Rotates the key through app.social and returns text saying the old key no longer works.
 */
package ua.norsaro.arspace.ui

import ua.norsaro.arspace.AppState

internal suspend fun rotateKeyAndReport(app: AppState): String {
    app.social.rotateKey()
    return "Створено новий ключ. Старий більше не діє."
}
