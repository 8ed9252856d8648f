/*
 * A stroke: colour, width, brush and points of three floats each.
 */
package ua.norsaro.arspace.ar

class Stroke(val color: Int, val width: Float, val pts: FloatArray,
             val brush: Brush = Brush.NEON) {
    val count: Int get() = pts.size / 3
}
