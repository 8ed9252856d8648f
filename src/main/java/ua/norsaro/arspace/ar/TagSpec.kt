/*
 * Groups a title and subtitle with the two floats viewX and viewY.
 */
package ua.norsaro.arspace.ar

data class TagSpec(
    val viewX: Float, val viewY: Float, val title: String, val subtitle: String,
)
