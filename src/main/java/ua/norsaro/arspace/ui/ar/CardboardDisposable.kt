/*
 * Compose effect cleanup that undoes cardboard viewing: it turns the controller flag off, sets
 * portrait orientation and lets the screen sleep.
 */
package ua.norsaro.arspace.ui.ar

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.view.View
import androidx.compose.runtime.DisposableEffectResult

import ua.norsaro.arspace.ar.ArController

internal class CardboardDisposable(
    private val controller: ArController,
    private val context: Context,
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        controller.cardboard = false
        (context as? Activity)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        view.keepScreenOn = false
    }
}
