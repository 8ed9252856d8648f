package ua.norsaro.arspace.ar

import ua.norsaro.arspace.ar.gl.FxKind
import ua.norsaro.arspace.ar.gl.VrTheme
import ua.norsaro.arspace.scan.ScanIssue

/**
 * Immutable snapshot of the AR screen state for the Compose HUD.
 */
data class ArUiState(
    val sessionReady: Boolean = false,
    val vrTheme: VrTheme? = null,
    val repaintTheme: VrTheme? = null,
    val cardboard: Boolean = false,
    val lensCorrection: Boolean = true, // on by default
    val glasses: Boolean = false,
    val glassesDisplay: GlassesDisplay? = null,
    val friendMarkers: List<FriendMarker> = emptyList(),
    val tracking: Boolean = false,
    val darkMode: Boolean = false,
    val trackingHint: String? = "Ініціалізація AR…",
    val planesFound: Boolean = false,
    val mode: ArMode = ArMode.EXPLORE,
    val depthSupported: Boolean = false,
    val vrHazard: Hazard? = null,
    val effect: FxKind? = null,
    val volumePlaced: Boolean = false,
    val scanRadius: Float = 0.35f,
    val scanHeight: Float = 0.8f,
    val scanHandheld: Boolean = false,
    val scanSizeTick: Int = 0,
    val scanPoints: Int = 0,
    val scanLocked: Boolean = false,
    val scanIssue: ScanIssue? = null,
    val coverage: List<Boolean> = List(24) { false },  // 24 coverage sectors, none covered yet
    val scanPaused: Boolean = false,
    val placingTitle: String? = null,
    val markers: List<ScreenMarker> = emptyList(),
    val poiMarkers: List<PoiMarker> = emptyList(),
    val radar: List<RadarBlip> = emptyList(),
    val arHeading: Float? = null,
    val selectedId: Long? = null,
    val objects: List<ObjInfo> = emptyList(),
    val draftStrokes: Int = 0,
    val headingReady: Boolean = false,
    val scanQuality: ScanQuality = ScanQuality.STANDARD,
    val windows: List<WindowMarker> = emptyList(),
    val focalPx: Float = 1000f,  // camera focal length in pixels
    val geoAccuracy: Float? = null,
    val nav: NavHud? = null,
    val nearPosts: Map<String, NearPost> = emptyMap(),
)
