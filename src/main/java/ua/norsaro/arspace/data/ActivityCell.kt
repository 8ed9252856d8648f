package ua.norsaro.arspace.data

/** Активність у грід-клітинці мапи (теплова hotspot) */
data class ActivityCell(
    val lat: Double,
    val lon: Double,
    val count: Int,
    val drawings: Int,
    val models: Int,
    val likes: Int,
)
