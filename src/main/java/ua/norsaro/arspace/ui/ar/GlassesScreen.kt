/*
 * Shows a full-window SurfaceView on a secondary display and ties the controller's glasses output
 * to that surface's lifecycle. The output is attached with the current size whenever the surface
 * changes and detached when it is destroyed.
 */
package ua.norsaro.arspace.ui.ar

import android.app.Presentation
import android.content.Context
import android.graphics.PixelFormat
import android.os.Bundle
import android.view.Display
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowManager

import ua.norsaro.arspace.ar.ArController

/**
 * Окуляри — зовнішній дисплей через Presentation: поверхня SurfaceView віддається
 * у вихід окулярів контролера.
 */
internal class GlassesScreen(context: Context, display: Display, private val ctl: ArController) : Presentation(context, display) {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val sv = SurfaceView(context)
        sv.holder.setFormat(PixelFormat.RGBA_8888)
        sv.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {}
            override fun surfaceChanged(holder: SurfaceHolder, fmt: Int, w: Int, h: Int) {
                // Attaching in surfaceChanged rather than surfaceCreated means width and height
                // are known, and the attach repeats after every resize.
                ctl.glassesOut.attach(holder.surface, w, h)
            }
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // Detaching inside this callback matters because the surface is no longer valid
                // once surfaceDestroyed returns. The wait is bounded by the 500 argument.
                ctl.glassesOut.detachAndWait(500)
            }
        })
        setContentView(sv)
    }
}
