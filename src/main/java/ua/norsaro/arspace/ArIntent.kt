package ua.norsaro.arspace

/**
 * Something the app should put into AR. Carries only an id, never an Android object.
 */
sealed interface ArIntent {
    /**
     * Payload-free intents are data objects: each is one instance, equal only to itself and
     * printed by its name.
     */
    data object Glasses : ArIntent
    data object Metaverse : ArIntent
    data object Window : ArIntent
    data object Objects : ArIntent
    data object Draw : ArIntent
    data object Surprise : ArIntent

    /** Start a fresh scan. */
    data object NewScan : ArIntent

    /** Place one historic model. */
    data class PlaceHistoric(val modelId: String) : ArIntent

    /** Place one generated scan. */
    data class PlaceScan(val scanId: String) : ArIntent

    /** Place a hologram for a point of interest. */
    data class PlaceHologramFor(val poiId: String) : ArIntent

    /** Focus on a point of interest. */
    data class FocusPoi(val poiId: String) : ArIntent
}
