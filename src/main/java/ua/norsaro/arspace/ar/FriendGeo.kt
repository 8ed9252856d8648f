package ua.norsaro.arspace.ar

/** Друг з геоданими, пеленгом і відстанню. */
data class FriendGeo(
    val id: String,
    val name: String,
    val emoji: String,
    val mood: String,
    val lat: Double,
    val lon: Double,
    val bearingDeg: Double,
    val distanceM: Double,
    val accuracyM: Float,
    val waving: Boolean,
)
