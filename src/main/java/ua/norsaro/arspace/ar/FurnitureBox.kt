/*
 * Holds seven immutable floats and compares them by value, as a data class.
 */
package ua.norsaro.arspace.ar

data class FurnitureBox(
    val cx: Float, val cz: Float, val hx: Float, val hz: Float,
    val cos: Float, val sin: Float, val top: Float,
)
