package ua.norsaro.arspace.data

/** Друг поруч (присутність): позиція, курс, настрій і як давно оновлено. */
data class FriendHere(
    val id: String,
    val name: String,
    val emoji: String,
    val lat: Double,
    val lon: Double,
    val accuracy: Float,
    val heading: Float?,
    val mood: String,
    val distanceM: Double,
    val updatedAgoSec: Int,
)
