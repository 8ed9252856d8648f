/*
 * Converts a Poi to and from a JSONObject with short keys; both directions must use the same key
 * names.
 */
package ua.norsaro.arspace.data

import org.json.JSONObject

object PoiJson {
    /**
     * Null optional fields are dropped, because JSONObject.put with a null value removes the key,
     * and fromJson reads absent keys as null.
     */
    fun toJson(p: Poi): JSONObject = JSONObject()
        .put("id", p.id).put("name", p.name).put("cat", p.category.name)
        .put("lat", p.lat).put("lon", p.lon)
        .put("year", p.yearLabel).put("tag", p.tagline).put("desc", p.description)
        .put("addr", p.address).put("arch", p.architect).put("bonus", p.bonus)
        .put("hm", p.historicModel).put("kind", p.kind)
        .put("src", p.source.name).put("wl", p.wikiLang).put("wp", p.wikiPageId)
        .put("wt", p.wikiTitle).put("img", p.imageUrl).put("style", p.styleId)
        .put("osm", p.osmUrl)

    /** Returns null if the object can't be parsed into a [Poi]. */
    fun fromJson(o: JSONObject): Poi? = runCatching {
        // A missing id, name, lat or lon, or an unknown cat name, throws inside runCatching, so
        // the result is null; an absent or unknown src becomes OSM, and bonus defaults to 30.
        Poi(
            id = o.getString("id"),
            name = o.getString("name"),
            category = PoiCategory.valueOf(o.getString("cat")),
            lat = o.getDouble("lat"),
            lon = o.getDouble("lon"),
            yearLabel = o.optNonBlank("year") ?: "",
            tagline = o.optNonBlank("tag") ?: "",
            description = o.optNonBlank("desc") ?: "",
            address = o.optNonBlank("addr") ?: "",
            architect = o.optNonBlank("arch"),
            bonus = o.optInt("bonus", 30),
            historicModel = o.optNonBlank("hm"),
            kind = o.optNonBlank("kind") ?: "",
            source = runCatching { PoiSource.valueOf(o.getString("src")) }.getOrDefault(PoiSource.OSM),
            wikiLang = o.optNonBlank("wl"),
            wikiPageId = if (o.isNull("wp") || !o.has("wp")) null else o.optLong("wp"),
            wikiTitle = o.optNonBlank("wt"),
            imageUrl = o.optNonBlank("img"),
            styleId = o.optNonBlank("style"),
            osmUrl = o.optNonBlank("osm"),
        )
    }.getOrNull()

    /**
     * Absent keys, JSON null and blank strings all come back as null.
     */
    private fun JSONObject.optNonBlank(k: String): String? =
        if (isNull(k)) null else optString(k).takeIf { it.isNotBlank() }
}
