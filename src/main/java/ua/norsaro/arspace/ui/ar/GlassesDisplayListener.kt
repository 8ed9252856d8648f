/*
 * Routes DisplayManager callbacks to refreshGlassesDisplay, holding the context and controller
 * that call needs. GlassesDisplayDisposable takes this listener and unregisters it.
 */
package ua.norsaro.arspace.ui.ar

import android.content.Context
import android.hardware.display.DisplayManager

import ua.norsaro.arspace.ar.ArController

/** Оновлює дисплей окулярів при додаванні, знятті чи зміні будь-якого дисплея. */
internal class GlassesDisplayListener(
    private val context: Context,
    private val ctl: ArController,
) : DisplayManager.DisplayListener {
    /**
     * displayId is ignored, so an event for any display reruns the same full refresh.
     */
    override fun onDisplayAdded(displayId: Int) = refreshGlassesDisplay(context, ctl)
    override fun onDisplayRemoved(displayId: Int) = refreshGlassesDisplay(context, ctl)
    override fun onDisplayChanged(displayId: Int) = refreshGlassesDisplay(context, ctl)
}
