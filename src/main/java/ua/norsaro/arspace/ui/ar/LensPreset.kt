/*
 * applyTo writes a preset's distortion values into the controller, and current maps the
 * controller's values back to a preset.
 */
package ua.norsaro.arspace.ui.ar

import kotlin.math.abs

import ua.norsaro.arspace.ar.ArController

/** Готові пресети лінз окулярів (коефіцієнти K1, K2 і zoom). */
enum class LensPreset(val title: String, val k1: Float, val k2: Float, val zoom: Float, val correction: Boolean = true) {
    CARDBOARD_V2("Cardboard 2", 0.34f, 0.55f, 1.25f),
    CARDBOARD_V1("Cardboard 1", 0.441f, 0.156f, 1.20f),
    VR_BOX("VR Box / Shinecon", 0.22f, 0.24f, 1.15f),
    FLAT("Без лінз", 0f, 0f, 1f, correction = false);
    fun applyTo(ctl: ArController) {
        ctl.lensK1 = k1; ctl.lensK2 = k2; ctl.lensZoom = zoom; ctl.lensCorrection = correction
    }
    companion object {
        /**
         * FLAT matches whenever correction is off, whatever the coefficients are. Other presets
         * need correction on and K1, K2 and zoom each within 0.005, so K1 0.343 still matches
         * CARDBOARD_V2. Custom values give null, and the first declared match wins.
         */
        fun current(ctl: ArController, correction: Boolean): LensPreset? = entries.firstOrNull { p ->
            if (!p.correction) !correction
            else correction && abs(p.k1 - ctl.lensK1) < 0.005f && abs(p.k2 - ctl.lensK2) < 0.005f && abs(p.zoom - ctl.lensZoom) < 0.005f
        }
    }
}
