package ua.norsaro.arspace.data

/**
 * A point of interest. `source` tells whether it came from the curated set,
 * Wikipedia, or plain OpenStreetMap.
 */
data class Poi(
    val id: String,
    val name: String,
    val category: PoiCategory,
    val lat: Double,
    val lon: Double,
    val yearLabel: String,
    val tagline: String,
    val description: String,
    val address: String,
    val architect: String? = null,
    val bonus: Int = 40,
    /** Asset key of the historic model for the AR hologram, or null. */
    val historicModel: String? = null,
    /** Specific type. Empty if unknown. */
    val kind: String = "",
    val source: PoiSource = PoiSource.CURATED,
    val wikiLang: String? = null,
    val wikiPageId: Long? = null,
    val wikiTitle: String? = null,
    val imageUrl: String? = null,
    /** Style id for the AR facade hologram, or null. */
    val styleId: String? = null,
    val osmUrl: String? = null,
) {
    /** Форма записів [PoiCatalog]: lng, year, short, long; тривалість огляду й ключ картинки не зберігаються. */
    constructor(
        id: String, name: String, category: PoiCategory, lat: Double, lng: Double,
        year: String, short: String, long: String, address: String, architect: String? = null,
        visitMinutes: Int = 0, image: String? = null,
    ) : this(id, name, category, lat, lon = lng, yearLabel = year, tagline = short, description = long,
        address = address, architect = architect)

    val latLon get() = LatLon(lat, lon)

    /**
     * Falls back to the category title when kind is blank.
     */
    val kindLabel: String get() = kind.ifBlank { category.title }

    /**
     * Takes the last four-digit run, so "1754–1758" gives 1758; null when yearLabel has none.
     */
    val year: Int? get() = Regex("\\d{4}").findAll(yearLabel).lastOrNull()?.value?.toIntOrNull()
    /**
     * Either a historic model or a facade style is enough for a hologram.
     */
    val hasHologram get() = historicModel != null || styleId != null
}
