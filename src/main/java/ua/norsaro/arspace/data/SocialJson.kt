/*
 * Turns JSON objects from the server API into the app's model objects, and checks a server address
 * the user types in. profile, person and mark each read one object; marks, people, friends and
 * friendsHere read arrays through the shared list helper, and version reads update info. Fields
 * read with getString or getDouble are required and throw when missing. Other fields fall back to
 * defaults. Nothing is stored between calls.
 */
package ua.norsaro.arspace.data

import org.json.JSONArray
import org.json.JSONObject

/** Парсинг ответов API → типизированные модели. */
object SocialJson {
    /**
     * Gives null both when the key is absent and when it holds JSON null, so callers can keep
     * those cases apart from a real string value.
     */
    private fun str(o: JSONObject, k: String): String? =
        if (o.has(k) && !o.isNull(k)) o.optString(k) else null

    /**
     * A missing id throws. When a field is absent, level defaults to 1, emoji to the compass, and
     * publicMarksEnabled and premoderation to true.
     */
    fun profile(o: JSONObject) = Profile(
        id = o.getString("id"), name = o.optString("name"),
        emoji = o.optString("emoji", "🧭"), friendCode = o.optString("friendCode"),
        publicProfile = o.optBoolean("publicProfile"), level = o.optInt("level", 1),
        bonuses = o.optInt("bonuses"), discovered = o.optInt("discovered"),
        scans = o.optInt("scans"), pioneer = o.optInt("pioneer"),
        banned = o.optBoolean("banned"), banReason = str(o, "banReason"),
        incomingRequests = o.optInt("incomingRequests"), friendsCount = o.optInt("friendsCount"),
        marksCount = o.optInt("marksCount"), announcement = o.optString("announcement"),
        publicMarksEnabled = o.optBoolean("publicMarksEnabled", true),
        premoderation = o.optBoolean("premoderation", true),
    )

    /**
     * Only "friend", "sent" and "incoming" map to a Relation. Any other value, or no value, gives
     * null.
     */
    fun person(o: JSONObject) = Person(
        id = o.getString("id"), name = o.optString("name"),
        emoji = o.optString("emoji", "🧭"), level = o.optInt("level", 1),
        bonuses = o.optInt("bonuses"), discovered = o.optInt("discovered"),
        scans = o.optInt("scans"), pioneer = o.optInt("pioneer"),
        active = o.optString("active"), marks = o.optInt("marks"),
        isMe = o.optBoolean("me"),
        relation = when (str(o, "relation")) {
            "friend" -> Relation.FRIEND
            "sent" -> Relation.SENT
            "incoming" -> Relation.INCOMING
            else -> null
        },
    )

    /**
     * A missing author object becomes an empty one, so the author id and name read as "" and the
     * emoji as the compass. An unknown or absent status counts as ACTIVE.
     */
    fun mark(o: JSONObject): UserMark {
        val author = o.optJSONObject("author") ?: JSONObject()
        return UserMark(
            id = o.getString("id"), title = o.optString("title"),
            note = o.optString("note"),
            emoji = o.optString("emoji", "📍"), lat = o.getDouble("lat"), lon = o.getDouble("lon"),
            poiId = str(o, "poiId"), poiName = str(o, "poiName"),
            visibility = MarkVisibility.of(str(o, "visibility")),
            pioneer = o.optBoolean("pioneer"), date = o.optString("date"),
            authorId = author.optString("id"), authorName = author.optString("name"),
            authorEmoji = author.optString("emoji", "🧭"),
            mine = o.optBoolean("mine"), friend = o.optBoolean("friend"),
            status = when (str(o, "status")) {
                "pending" -> MarkStatus.PENDING
                "hidden" -> MarkStatus.HIDDEN
                "blocked" -> MarkStatus.BLOCKED
                else -> MarkStatus.ACTIVE
            },
            statusLabel = str(o, "statusLabel"),
            moderationNote = str(o, "moderationNote"),
            official = o.optBoolean("official"),
        )
    }

    /**
     * A null array gives an empty list. Entries that are not objects, and entries whose parser
     * throws, are dropped. For example [validMark, 5, markWithoutLat] yields one mark, so one bad
     * item cannot fail the whole list.
     */
    private fun <T> list(arr: JSONArray?, f: (JSONObject) -> T): List<T> =
        if (arr == null) emptyList()
        else (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { kotlin.runCatching { f(it) }.getOrNull() }
        }

    fun marks(o: JSONObject) = list(o.optJSONArray("marks")) { mark(it) }
    fun people(o: JSONObject) = list(o.optJSONArray("people")) { person(it) }

    /**
     * heading is null when absent or JSON null. accuracy and distance default to 0, and the "age"
     * key fills updatedAgoSec.
     */
    fun friendsHere(o: JSONObject) = list(o.optJSONArray("friends")) {
        FriendHere(
            id = it.getString("id"), name = it.optString("name"), emoji = it.optString("emoji"),
            lat = it.getDouble("lat"), lon = it.getDouble("lon"),
            accuracy = it.optDouble("accuracy", 0.0).toFloat(),
            heading = if (it.isNull("heading") || !it.has("heading")) null
            else it.getDouble("heading").toFloat(),
            mood = it.optString("mood"), distanceM = it.optDouble("distance", 0.0),
            updatedAgoSec = it.optInt("age", 0),
        )
    }

    fun friends(o: JSONObject) = FriendsState(
        friends = list(o.optJSONArray("friends")) { person(it) },
        incoming = list(o.optJSONArray("incoming")) { person(it) },
        outgoing = list(o.optJSONArray("outgoing")) { person(it) },
    )

    /**
     * versionCode stays null unless present and non-null. A missing "full" or "lite" object gives
     * an empty URL.
     */
    fun version(o: JSONObject) = AppVersion(
        versionName = str(o, "versionName"),
        versionCode = if (o.has("versionCode") && !o.isNull("versionCode")) o.optInt("versionCode") else null,
        notes = o.optString("notes"),
        fullUrl = o.optJSONObject("full")?.optString("url").orEmpty(),
        liteUrl = o.optJSONObject("lite")?.optString("url").orEmpty(),
    )

    /** Проверяет адрес сервера: только http(s), без пробелов/«/» в конце. При ошибке — "". */
    fun normalizeServerUrl(raw: String): String {
        // Strips surrounding whitespace and all trailing slashes first, so " host.local:8080/api/
        // " becomes "host.local:8080/api".
        val url = raw.trim().trimEnd('/')
        if (url.isEmpty()) return ""
        val withScheme = if (url.startsWith("http://") || url.startsWith("https://")) url else "https://$url"
        // Accepts only a host of word characters, dots and hyphens, an optional port, and an
        // optional path of the same characters plus slashes. Spaces, queries and other schemes
        // return "".
        return if (withScheme.matches(Regex("^https?://[\\w.-]+(:\\d+)?(/[\\w./-]*)?$"))) withScheme else ""
    }
}
