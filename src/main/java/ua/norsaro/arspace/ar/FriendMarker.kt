package ua.norsaro.arspace.ar

/** Маркер друга для оверлею на екрані. */
data class FriendMarker(
    val id: String,
    val name: String,
    val emoji: String,
    val mood: String,
    val distanceM: Double,
    val x: Float,
    val y: Float,
)
