package ua.norsaro.arspace.ar

/** One raw GPS fix, timestamped in elapsed nanoseconds. */
data class GeoFix(val lat: Double, val lon: Double, val accuracyM: Float, val elapsedNanos: Long)
