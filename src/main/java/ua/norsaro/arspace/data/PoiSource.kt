package ua.norsaro.arspace.data

/** Where a [Poi] came from. */
enum class PoiSource {
    /** Hand-curated entry. */
    CURATED,

    /** Wikipedia article. */
    WIKIPEDIA,

    /** A plain OpenStreetMap node. */
    OSM,
}
