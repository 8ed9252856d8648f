/*
 * Holds the settings of a window and converts them to and from a JSONObject geometry. toGeometry
 * writes trimmed text, the color as six hex digits and sizes rounded to two decimals. fromGeometry
 * reads that form back, or returns null when there is no "style" key. While reading it clamps
 * sizes, builds media from a "media" object or a bare "url", and keeps only photos that are
 * data:image URIs.
 */
package ua.norsaro.arspace.ar

import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Конфігурація вікна: стиль, текст, розмір, медіа та фото, що записуються у JSON-геометрію.
 */
data class WindowSpec(
    val style: WindowStyle = WindowStyle.GLASS,
    val title: String = "",
    val text: String = "",
    val color: Int = 0xFF5CCBFF.toInt(),
    val w: Float = 1.2f,
    val h: Float = 0.75f,
    val media: MediaRef? = null,
    val eq: Boolean = true,
    val photo: String? = null, // data:image/… URI
    val photoOnServer: Boolean = false, // фото зберігається на сервері
) {
    /**
     * Whitespace-only title and text count as blank; style, color and size do not affect
     * emptiness.
     */
    val isEmpty get() = title.isBlank() && text.isBlank() && media == null && photo == null

    val hasPhoto get() = photo != null || photoOnServer

    fun toGeometry(): JSONObject {
        val g = JSONObject().put("v", 1).put("style", style.id)
            .put("title", title.trim())
            .put("text", text.trim())
            .put("color", "#%06x".format(color and 0xFFFFFF))
            .put("w", (w * 100).roundToInt() / 100.0)
            .put("h", (h * 100).roundToInt() / 100.0)
            .put("eq", eq)
        // Only the media url is written, under "url", and fromGeometry passes it to
        // MediaRef.guess.
        media?.let { g.put("url", it.url) }
        photo?.let { g.put("img", it) }
        return g
    }

    companion object {
        fun fromGeometry(g: JSONObject?): WindowSpec? {
            if (g == null || !g.has("style")) return null
            val m = g.optJSONObject("media")
            val media = when {
                m != null -> MediaRef(
                    type = m.optString("type"),
                    id = if (m.isNull("id")) null else m.optString("id").takeIf { it.isNotBlank() },
                    url = m.optString("url"),
                )
                g.optString("url").isNotBlank() -> MediaRef.guess(g.optString("url"))
                else -> null
            }
            return WindowSpec(
                style = WindowStyle.of(g.optString("style")),
                title = g.optString("title"),
                text = g.optString("text"),
                color = ArDrawing.hexToColor(g.optString("color", "#5ccbff")),
                w = g.optDouble("w", 1.2).toFloat().coerceIn(0.2f, 6f),
                h = g.optDouble("h", 0.75).toFloat().coerceIn(0.15f, 4f),
                media = media,
                eq = g.optBoolean("eq", media?.isAudio == true),
                photo = g.optString("img").takeIf { it.startsWith("data:image/") },
                photoOnServer = g.optBoolean("photo", false),
            )
        }
    }
}
