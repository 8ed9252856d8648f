package ua.norsaro.arspace.ml

/** Result of a recognition: found objects and scene labels. */
data class RecognitionResult(
    val objects: List<FoundObject>,
    val sceneLabels: List<Pair<String, Float>>,
    val architectural: Boolean
)
