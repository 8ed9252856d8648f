/*
 * Describes one surprise request that round-trips through a JSON string. toJson writes each enum
 * by its name, and parse reads the values back, falling back to the defaults field by field.
 */
package ua.norsaro.arspace.ar

import org.json.JSONObject

/** One surprise request: what to spawn, how many, where, and how big. */
data class SurpriseOptions(
    val what: String = MIX,
    val count: Int = 3,
    val where: SurpriseWhere = SurpriseWhere.FRONT,
    val size: SurpriseSize = SurpriseSize.NORMAL,
) {
    /**
     * Enums are stored by constant name rather than title, so that parse can restore them with
     * valueOf.
     */
    fun toJson(): String = JSONObject()
        .put("what", what).put("count", count)
        .put("where", where.name).put("size", size.name).toString()

    companion object {
        const val MIX = "Мікс"
        const val MAX_COUNT = 8

        val COUNTS = listOf(1, 3, 5, 8)

        /** Mix plus the catalogue's categories. */
        val WHAT: List<String>
            get() = listOf(MIX) + ObjectLibrary.categories

        // Null input, malformed JSON, unknown enum names and a blank what all fall back to the
        // defaults. The count is clamped, so a stored 20 becomes 8 and a stored 0 becomes 1.
        fun parse(raw: String?): SurpriseOptions {
            if (raw == null) return SurpriseOptions()
            return runCatching {
                val j = JSONObject(raw)
                SurpriseOptions(
                    what = j.optString("what", MIX).ifBlank { MIX },
                    count = j.optInt("count", 3).coerceIn(1, MAX_COUNT),
                    where = runCatching { SurpriseWhere.valueOf(j.optString("where")) }
                        .getOrDefault(SurpriseWhere.FRONT),
                    size = runCatching { SurpriseSize.valueOf(j.optString("size")) }
                        .getOrDefault(SurpriseSize.NORMAL),
                )
            }.getOrDefault(SurpriseOptions())
        }
    }
}
