package ua.norsaro.arspace.data

/** Результат пошуку адреси (Nominatim): назва та точка. */
data class GeoResult(val title: String, val point: LatLon)
