package ua.norsaro.arspace.scan

/**
 * scan-об'єм у координатах світу (Y вгору): центр [x], [y], [z],
 * радіус [r], висота [h]; [onSupport] — чи стоїть на опорній поверхні.
 */
data class ScanVolume(
    val x: Float,
    val y: Float,
    val z: Float,
    val r: Float,
    val h: Float,
    val onSupport: Boolean = false,
)
