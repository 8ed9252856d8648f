/*
 * Holds one board post as an immutable record. The kind string decides which of isModel, isWindow
 * and isCloud is true. For model posts, the geometry JSON supplies the model id. Any other kind
 * makes all three flags false.
 */
package ua.norsaro.arspace.data

import org.json.JSONObject

data class BoardPost(
    val id: String,
    val kind: String,               // "model" | "window" | "cloud" | ...
    val caption: String,
    val lat: Double, val lon: Double, val elev: Float,
    val geometry: JSONObject,       // geometry поста; для моделі містить "model"
    val likes: Int,
    val comments: Int,
    val liked: Boolean,
    val date: String,
    val authorName: String,
    val authorEmoji: String,
    val mine: Boolean,
    val visibility: MarkVisibility,
    val status: MarkStatus = MarkStatus.ACTIVE,
    val statusLabel: String? = null,
    val local: Boolean = false,
    val authorId: String = "",
    val friend: Boolean = false,
    val geoAcc: Float? = null,
    val approx: Boolean = false,
    val manual: Boolean = false
) {
    val isModel get() = kind == "model"
    val isWindow get() = kind == "window"
    val isCloud get() = kind == "cloud"
    /**
     * This is null for posts that are not models. It is also null when the "model" entry in
     * geometry is missing or blank.
     */
    val modelId get() = if (isModel) geometry.optString("model").ifBlank { null } else null

    /** true ─ id поста має префікс "phone:". */
    val phoneOnly get() = id.startsWith(PHONE_PREFIX)

    companion object {
        // phoneOnly checks this prefix against the id with a case-sensitive startsWith.
        const val PHONE_PREFIX = "phone:"
        const val LOCAL_PREFIX = "local:"
    }
}
