/*
 * Immutable navigation display state: distance, relative angle in degrees, arrival and precision
 * flags.
 */
package ua.norsaro.arspace.ar

data class NavHud(val distanceM: Double, val relDeg: Float, val arrived: Boolean, val precise: Boolean)
