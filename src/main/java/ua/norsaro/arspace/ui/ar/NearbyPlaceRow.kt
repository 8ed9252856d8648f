package ua.norsaro.arspace.ui.ar

import ua.norsaro.arspace.data.Poi

/** A point of interest near the user, with its distance and bearing. */
class NearbyPlaceRow(val poi: Poi, val distanceM: Double, val bearingDeg: Double)
