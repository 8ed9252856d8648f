/*
 * Immutable value holding an id, x and y position, depth and scale.
 */
package ua.norsaro.arspace.ar

data class WindowMarker(val id: Long, val x: Float, val y: Float, val depth: Float, val scale: Float)
