/*
 * Pairs an id with a bearing in degrees and a distance in metres.
 */
package ua.norsaro.arspace.ar

data class PoiGeo(val id: String, val bearingDeg: Double, val distanceM: Double)
