/*
 * Converts board JSON to and from domain models. post builds one BoardPost, and posts and cells
 * read arrays wrapped in an outer object. comment builds a BoardComment, and localToJson writes an
 * own mark back in the shape post reads. localToJson omits likes, comments, liked, status,
 * statusLabel, authorId and friend, and it always sets mine to true, so re-reading its output
 * gives defaults for the omitted fields. A missing id, lat or lon makes post throw JSONException.
 */
package ua.norsaro.arspace.data

import org.json.JSONObject

/** JSON ↔ доменні моделі дошки (див. [BoardPost]). */
object BoardJson {
    /**
     * This returns null both for an absent key and for a JSON null, so visibility and status can
     * tell a missing value from real text.
     */
    private fun str(o: JSONObject, k: String): String? =
        if (o.has(k) && !o.isNull(k)) o.optString(k) else null

    fun post(o: JSONObject): BoardPost {
        // A missing author object still parses, giving an empty name and id and the default
        // compass emoji.
        val a = o.optJSONObject("author") ?: JSONObject()
        // An unknown or missing status string falls back to ACTIVE, a missing kind becomes
        // drawing, and a missing elev becomes 0.
        return BoardPost(
            id = o.getString("id"),
            kind = o.optString("kind", "drawing"),
            caption = o.optString("caption"),
            lat = o.getDouble("lat"),
            lon = o.getDouble("lon"),
            elev = o.optDouble("elev", 0.0).toFloat(),
            geometry = o.optJSONObject("geometry") ?: JSONObject(),
            likes = o.optInt("likes"),
            comments = o.optInt("comments"),
            liked = o.optBoolean("liked"),
            date = o.optString("date"),
            authorName = a.optString("name"),
            authorEmoji = a.optString("emoji", "🧭"),
            mine = o.optBoolean("mine"),
            visibility = MarkVisibility.of(str(o, "visibility")),
            status = when (str(o, "status")) {
                "hidden" -> MarkStatus.HIDDEN
                "pending" -> MarkStatus.PENDING
                "blocked" -> MarkStatus.BLOCKED
                else -> MarkStatus.ACTIVE
            },
            statusLabel = str(o, "statusLabel"),
            authorId = a.optString("id"),
            friend = o.optBoolean("friend"),
            // Приймається лише скінченне невід'ємне значення, інакше — null.
            geoAcc = if (o.has("geoAcc")) o.optDouble("geoAcc").toFloat()
                .let { if (it.isFinite() && it >= 0f) it else null } else null,
            approx = o.optBoolean("approx"),
            manual = o.optBoolean("manual"),
        )
    }

    /** Одна зіпсована мітка не ламає весь список — її просто пропускаємо. */
    fun posts(o: JSONObject): List<BoardPost> {
        // An absent posts array yields an empty list instead of an error.
        val arr = o.optJSONArray("posts") ?: return emptyList()
        // An entry that is not an object, or whose post call throws, is dropped. For example, an
        // array of 3 whose second item lacks lat yields 2 posts.
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { runCatching { post(it) }.getOrNull() }
        }
    }

    /**
     * Unlike posts, nothing here catches the JSONException thrown for a missing id, so callers
     * must handle it.
     */
    fun comment(o: JSONObject): BoardComment {
        val a = o.optJSONObject("author") ?: JSONObject()
        return BoardComment(
            id = o.getString("id"), text = o.optString("text"), date = o.optString("date"),
            authorName = a.optString("name"), authorEmoji = a.optString("emoji", "🧭"),
            mine = o.optBoolean("mine"),
        )
    }

    fun cells(o: JSONObject): List<ActivityCell> {
        val arr = o.optJSONArray("cells") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let {
                // A missing lat or lon becomes NaN and missing counts become 0, so an entry is
                // skipped only when it is not an object.
                ActivityCell(
                    it.optDouble("lat"), it.optDouble("lon"), it.optInt("count"),
                    it.optInt("drawings"), it.optInt("models"), it.optInt("likes"),
                )
            }
        }
    }

    /** Власна мітка у JSON-форматі, який читає [post]; автор — як `{name, emoji}`. */
    fun localToJson(p: BoardPost): JSONObject = JSONObject()
        .put("id", p.id).put("kind", p.kind).put("caption", p.caption)
        .put("lat", p.lat).put("lon", p.lon).put("elev", p.elev)
        .put("geometry", p.geometry).put("date", p.date)
        .put("visibility", p.visibility.api)
        .put("author", JSONObject().put("name", p.authorName).put("emoji", p.authorEmoji))
        .put("mine", true)
        .put("approx", p.approx)
        .put("manual", p.manual)
        .apply { p.geoAcc?.let { put("geoAcc", it) } }
}
