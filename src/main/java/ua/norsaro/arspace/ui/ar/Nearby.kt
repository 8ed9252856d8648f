package ua.norsaro.arspace.ui.ar

/** A place in the radar's list, with its distance and bearing from the user. */
internal data class Nearby(
    val id: String,
    val name: String,
    val kind: String,
    val distance: Double,
    val bearing: Double,
    val discovered: Boolean,
)
