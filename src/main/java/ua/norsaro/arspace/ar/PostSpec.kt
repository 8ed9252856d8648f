package ua.norsaro.arspace.ar

/** Input for spawning an AR object at a GPS location. Supply point clouds [sets] and/or a 3D [model]. */
class PostSpec(
    val id: String, val title: String, val subtitle: String,
    val lat: Double, val lon: Double, val elev: Float,
    val sets: List<StrokeSetData>?,
    val model: HoloModel?,
    val modelScale: Float = 1f,
    val modelYawDeg: Float = 0f,
    val lineColor: Int = 0xFF5CCBFF.toInt(),
    val mine: Boolean = false,
    val modelId: String? = null,
    val anim: Anim = Anim.NONE,
    val window: WindowSpec? = null,
    val cloud: CloudData? = null,
    val drawing: ArDrawing? = null,
    val approx: Boolean = false,
    val manual: Boolean = false,
    /** Reported location accuracy in metres. Null = unknown. */
    val accM: Float? = null,
    val virtual: Boolean = false,
) {
    /** Copy moved to the given location as a manual, non-approximate pin with 3 m accuracy. */
    fun copyAt(lat: Double, lon: Double) = PostSpec(
        id, title, subtitle, lat, lon, elev, sets, model,
        modelScale, modelYawDeg, lineColor, mine, modelId, anim, window, cloud, drawing,
        approx = false, manual = true, accM = 3f, virtual = virtual
    )
}
