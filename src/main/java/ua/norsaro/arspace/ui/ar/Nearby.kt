package ua.norsaro.arspace.ui.ar

/**
 * File-private, so no code outside this file can construct or read it.
 */
private data class Nearby(
    val id: String,
    val name: String,
    val kind: String,
    val distance: Double,
    val bearing: Double,
    val discovered: Boolean,
)
