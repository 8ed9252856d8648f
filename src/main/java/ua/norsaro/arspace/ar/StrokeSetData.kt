/*
 * Pairs a width and brush, NEON by default, with a raw float array.
 */
package ua.norsaro.arspace.ar

class StrokeSetData(val width: Float, val data: FloatArray,
                    val brush: Brush = Brush.NEON)
