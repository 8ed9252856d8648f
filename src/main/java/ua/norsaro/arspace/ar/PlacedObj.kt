package ua.norsaro.arspace.ar

import com.google.ar.core.Anchor
import ua.norsaro.arspace.ar.gl.GpuLines
import ua.norsaro.arspace.ar.gl.GpuPoints
import ua.norsaro.arspace.data.LatLon

/** Placed AR object: its anchor, geometry bounds and per-object display state. */
internal class PlacedObj(
    val id: Long, val kind: ObjKind, var anchor: Anchor,
    var title: String, var subtitle: String, val refId: String?,
    val points: GpuPoints?, val lines: GpuLines?,
    val minX: Float, val maxX: Float, val minY: Float, val maxY: Float,
    val minZ: Float, val maxZ: Float, val radius: Float,
    val pointSize: Float, var scale: Float, var yaw: Float,
) {
    var spawnT = 0f
    var hasPos = false
    var pinned = true
    var px = 0f
    var py = 0f
    var pz = 0f
    var geo: LatLon? = null
    var glideX = 0f
    var glideZ = 0f
    /**
     * Starts at -1, a value no non-negative time can equal.
     */
    var lostSince = -1f
    var autoHere = false
    var hideTarget = false
    var hideK = 0f
    var manualGeo = false
    /**
     * Starts at Double.MAX_VALUE, so any finite accuracy in metres compares smaller than this
     * initial value.
     */
    var savedAcc = Double.MAX_VALUE
    var editedAt = 0f
    var autoRefine = false
    var strokeSets: List<GpuStroke>? = null
    /** Holographic effect strength (0..1) and the value it approaches. */
    var holo = 1f
    /**
     * Starts equal to holo, so there is no gap to close until one of them changes.
     */
    var holoTarget = 1f
    var holoAuto = true
    var drawing: ArDrawing? = null
    var nudgeX = 0f
    var nudgeZ = 0f
    var occVotes = 0
    var postId: String? = null
    var cloudSrc: String? = null
    var modelId: String? = null
    var window: WindowSpec? = null
    /** Timeline playback position for this object; negative by default. */
    var timelineProgress = -1f
    var timelineOpacity = 1f
    /** Line tint (ARGB). */
    var lineColor = 0xFF5CCBFF.toInt()
    var editable = true
    var anim = Anim.NONE
}
