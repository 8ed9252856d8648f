/*
 * Calls app.location.stop() once, when this composable leaves composition; the Unit key never
 * restarts the effect.
 */
package ua.norsaro.arspace.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

import ua.norsaro.arspace.AppState

@Composable
fun LocationStopEffect(app: AppState) {
    DisposableEffect(Unit) {
        onDispose { app.location.stop() }
    }
}
