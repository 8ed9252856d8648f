/*
 * Holds the process-wide AppState, created once when the application starts.
 */
package ua.norsaro.arspace

import android.app.Application

class ArSpaceApp : Application() {

    /**
     * Reading this before onCreate runs throws UninitializedPropertyAccessException.
     */
    lateinit var appState: AppState
        private set

    override fun onCreate() {
        super.onCreate()
        appState = AppState(this)
    }
}
