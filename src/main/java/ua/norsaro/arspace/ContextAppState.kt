/*
 * Lets any Context reach the app-wide AppState held by the application object.
 */
package ua.norsaro.arspace

import android.content.Context

/**
 * The cast throws ClassCastException unless the application is an ArSpaceApp.
 */
val Context.appState: AppState
    get() = (applicationContext as ArSpaceApp).appState
