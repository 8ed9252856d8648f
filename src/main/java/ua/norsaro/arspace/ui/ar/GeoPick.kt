package ua.norsaro.arspace.ui.ar

/** Вибрана точка: координати, точність (м) і чи вона приблизна. */
internal data class GeoPick(val lat: Double, val lon: Double, val accuracyM: Double?, val approx: Boolean)
