package ua.norsaro.arspace.ar

/**
 * Налаштування безпеки VR-режиму.
 *
 * [warnM] — відстань попередження; [passthrough], [haptics], [sceneObjects] — перемикачі
 * відповідних засобів безпеки; [boundaryR] — радіус межі; [density] — щільність.
 */
data class VrSafetyConfig(
    val warnM: Float = 1.2f,
    val passthrough: Boolean = true,
    val haptics: Boolean = true,
    val sceneObjects: Boolean = true,
    val boundaryR: Float = 0f,
    val density: Float = 0.7f,
) {
    /** [passM] — 45% від [warnM], але не менше 0.4. */
    val passM: Float get() = (warnM * 0.45f).coerceAtLeast(0.4f)

    /**
     * Within MIN_WARN..MAX_WARN, passM runs from 0.4 to 1.125. The 0.4 floor applies below about
     * warnM 0.89.
     */
    companion object {
        const val MIN_WARN = 0.5f
        const val MAX_WARN = 2.5f
        const val MAX_BOUNDARY = 8f
    }
}
