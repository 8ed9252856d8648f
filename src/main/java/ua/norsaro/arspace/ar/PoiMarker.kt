/*
 * Holds an id with float x and y coordinates and a distance in metres.
 */
package ua.norsaro.arspace.ar

data class PoiMarker(val poiId: String, val x: Float, val y: Float, val distanceM: Double)
