package ua.norsaro.arspace.data

/** Географічна точка в градусах WGS84. */
data class LatLon(val lat: Double, val lon: Double)
