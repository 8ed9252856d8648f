/*
 * Holds one profile's values as an immutable data class, so equality, hashing and copy() cover
 * every constructor field.
 */
package ua.norsaro.arspace.data

/**
 * banReason is the only nullable field.
 */
data class Profile(
    val id: String,
    val name: String,
    val emoji: String,
    val friendCode: String,
    val publicProfile: Boolean,
    val level: Int,
    val bonuses: Int,
    val discovered: Int,
    val scans: Int,
    val pioneer: Int,
    val banned: Boolean,
    val banReason: String?,
    val incomingRequests: Int,
    val friendsCount: Int,
    val marksCount: Int,
    val announcement: String,
    val publicMarksEnabled: Boolean,
    val premoderation: Boolean
)
