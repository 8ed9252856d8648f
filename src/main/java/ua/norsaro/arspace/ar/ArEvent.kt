package ua.norsaro.arspace.ar

import ua.norsaro.arspace.scan.ScanCloud

/**
 * Sealed, so a `when` expression over ArEvent must cover every subtype listed here; adding an
 * event fails to compile until each such `when` handles it.
 */
sealed interface ArEvent {
    /**
     * Only the fields up to `reliable` are required. The rest default to a publish with no post
     * id, window, cloud or coordinates, and the fix counts as sensor-based.
     */
    data class ShareInfo(
        val id: Long,
        val kind: ObjKind,
        val bearingDeg: Double,
        val distanceM: Double,
        val elev: Float,
        val drawing: ArDrawing?,
        val modelId: String?,
        val modelScale: Float,
        val modelYawDeg: Float,
        val reliable: Boolean,
        /** Why the share sheet was opened. */
        val purpose: SharePurpose = SharePurpose.PUBLISH,
        val window: WindowSpec? = null,
        val cloud: CloudData? = null,
        /** Non-null when the post already exists. */
        val postId: String? = null,
        val lat: Double? = null,
        val lon: Double? = null,
        val geoAccuracy: Float? = null,
        /** Position came from a manually entered lat/lon, not a sensor fix. */
        val manualGeo: Boolean = false
    ) : ArEvent
    /** A room scan is ready. */
    data class ScanReady(val cloud: ScanCloud) : ArEvent
    /** One camera frame plus its view→image transform and the view size. */
    data class Snapshot(
        val yuv: ua.norsaro.arspace.scan.YuvSnapshot,
        val viewToImage: ua.norsaro.arspace.scan.Affine,
        val viewW: Int,
        val viewH: Int
    ) : ArEvent
    /** A camera frame plus its view→image transform and the view size. */
    data class PhotoFrame(
        val yuv: ua.norsaro.arspace.scan.YuvSnapshot,
        val viewToImage: ua.norsaro.arspace.scan.Affine,
        val viewW: Int,
        val viewH: Int
    ) : ArEvent
    data class Message(val text: String) : ArEvent
    /** A drawing or object was just placed. */
    data class Placed(val id: Long, val kind: ObjKind, val title: String) : ArEvent
    /** These markers were removed from the session. */
    data class Scattered(val ids: List<Long>) : ArEvent
}
