package ua.norsaro.arspace.ml

/** A recognized object, located in *view* coordinates. */
data class FoundObject(
    val label: String,
    val confidence: Float,
    val viewX: Float,
    val viewY: Float,
    val architectural: Boolean
)
