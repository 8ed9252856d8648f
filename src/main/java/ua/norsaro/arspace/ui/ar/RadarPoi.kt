package ua.norsaro.arspace.ui.ar

/** POI для AR-радара: азимут у градусах і дистанція в метрах. */
data class RadarPoi(val bearingDeg: Double, val distanceM: Double, val highlighted: Boolean)
