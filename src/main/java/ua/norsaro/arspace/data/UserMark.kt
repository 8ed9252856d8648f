package ua.norsaro.arspace.data

/**
 * A mark placed by a user at a map location, optionally tied to a POI.
 */
data class UserMark(
    val id: String,
    val title: String,
    val note: String,
    val emoji: String,
    val lat: Double,
    val lon: Double,
    val poiId: String?,
    val poiName: String?,
    val visibility: MarkVisibility,
    val pioneer: Boolean,
    val date: String,
    val authorId: String,
    val authorName: String,
    val authorEmoji: String,
    val mine: Boolean,
    val friend: Boolean,
    val status: MarkStatus = MarkStatus.ACTIVE,
    val statusLabel: String? = null,
    val moderationNote: String? = null,
    val official: Boolean = false,
) {
    /**
     * Computed on each read, so it always matches lat and lon; being outside the constructor, it
     * stays out of equals, hashCode and copy.
     */
    val latLon: LatLon get() = LatLon(lat, lon)
}
