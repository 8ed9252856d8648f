package ua.norsaro.arspace.ui.ar

import ua.norsaro.arspace.data.BoardPost

/** A board post near the user, with its distance and bearing. */
class NearbyPostRow(
    val post: BoardPost,
    val distanceM: Double,
    val bearingDeg: Double,
    val shown: Boolean,
)
