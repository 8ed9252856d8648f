package ua.norsaro.arspace.ar

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.util.Log
import com.google.ar.core.Session
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import ua.norsaro.arspace.ar.gl.AvatarRenderer
import ua.norsaro.arspace.ar.gl.BackgroundRenderer
import ua.norsaro.arspace.ar.gl.DepthTexture
import ua.norsaro.arspace.ar.gl.EffectsRenderer
import ua.norsaro.arspace.ar.gl.GpuPoints
import ua.norsaro.arspace.ar.gl.LensDistortion
import ua.norsaro.arspace.ar.gl.LineRenderer
import ua.norsaro.arspace.ar.gl.Occlusion
import ua.norsaro.arspace.ar.gl.PointRenderer
import ua.norsaro.arspace.ar.gl.PointStyle
import ua.norsaro.arspace.ar.gl.PortalRenderer
import ua.norsaro.arspace.ar.gl.Repaint
import ua.norsaro.arspace.ar.gl.VrTheme
import ua.norsaro.arspace.ar.gl.VrWorld
import ua.norsaro.arspace.scan.Affine
import ua.norsaro.arspace.scan.ScanAccumulator
import ua.norsaro.arspace.scan.ScanIssue
import ua.norsaro.arspace.scan.ScanVolume

/**
 * GLSurfaceView calls these methods on its own render thread, so GL work and per-frame state here
 * belong to that thread.
 */
class ArRenderer(private val ctl: ArController) : GLSurfaceView.Renderer {

    companion object {
        private const val AVATAR_MAX_M = 300.0
        private const val BODY_RADIUS_M = 0.35f
        private const val DARK_MAX_S = 600f
        private const val DEPTH_MAX_AGE_S = 0.6f
        private const val EDIT_SAVE_DELAY_S = 1.5f
        private const val HANDHELD_DIST_M = 0.45f
        private const val HANDHELD_VOL_H = 0.4f
        private const val HANDHELD_VOL_R = 0.2f
        private const val LOST_ANCHOR_GRACE_S = 20f
        private const val MANUAL_ACCURACY_M = 3.0
        private const val MAX_AUTO_HERE = 50
        private const val MAX_MATERIALIZE_PER_TICK = 10
        private const val MAX_PORTALS = 3
        private const val MIN_SCAN_CLOUD = 40
        private const val OCCLUSION_EVERY_FRAMES = 6L
        private const val OCCLUSION_GRACE_S = 1.5f
        private const val OCCLUSION_MARGIN_K = 0.08f
        private const val OCCLUSION_MARGIN_M = 0.4f
        private const val OCCLUSION_VOTES_HIDE = 3
        private const val OCCLUSION_VOTES_MAX = 6
        private const val PORTAL_DIST = 1.6f
        private const val PORTAL_HX = 0.55f
        private const val PORTAL_HY = 1.05f
        private const val POSE_HISTORY = 128
        private const val RELOCATE_MAX_POINTS = 80
        private const val ROUGH_HEADING_FRAMES = 20
        private const val STAND_VOL_H = 0.8f
        private const val STAND_VOL_R = 0.35f
        private const val TAG = "ArRenderer"
        private const val VIRTUAL_NEAR_M = 40.0
        /**
         * Centre first, then alternating sides in steps of 0.55: 0, -0.55, 0.55, -1.1, 1.1, -1.65,
         * 1.65.
         */
        private val AUTO_ANGLES = floatArrayOf(0f, -0.55f, 0.55f, -1.1f, 1.1f, -1.65f, 1.65f)
    }

    private var arrivedNotified: NavTarget? = null
    private var autoHereNotified = false
    private var autoSlot = 0
    private var boundSet = false; private var boundX = 0f; private var boundZ = 0f
    private var camUvReady = false
    private var camX = 0f
    private var camY = 0f
    private var camZ = 0f
    private var cur: Draft? = null
    private var darkMode = false
    private var depth: DepthSampler? = null
    private var floorY: Float? = null
    private var frameNo = 0L
    private var gen = 0                  // surface generation, bumped on each onSurfaceCreated
    private var haveTrackPose = false
    private var headingOffset = 0f
    private var holdX = 0f
    private var holdY = 0f
    private var lastFix: GeoFix? = null
    private var lastHazard: Hazard? = null
    private var lastIssue: ScanIssue? = null
    private var lastPublish = 0f
    private var lastSession: Session? = null
    private var lastT = 0f
    private var lostNotified = false
    private var navHud: NavHud? = null
    private var objVersion = 0
    private var occUvReady = false
    private var offS = 0.0; private var offC = 0.0; private var offN = 0
    private var offOutliers = 0
    private var pendingPortal: VrTheme? = null
    private var pendingScatter: ArCommand.Scatter? = null
    private var placing: PlaceItem? = null
    private var planeLineVerts = 0
    private var planesFound = false
    private var poseHead = 0
    private var poseN = 0
    private var projX = 0f
    private var projY = 0f
    private var scanHandheld = false
    private var scanLocked = false
    private var scanPaused = false
    private var scanSizeTick = 0
    private var selectedId: Long? = null
    private var texBound = false
    private var texMapTried = false
    private var texToImage: Affine? = null
    private var viewToTex: Affine? = null
    private var volume: ScanVolume? = null

    private val bg = BackgroundRenderer()
    private val vrWorld = VrWorld()
    private val fx = EffectsRenderer()
    private val repaint = Repaint()
    private val fwd = FloatArray(3)
    private val portalR = PortalRenderer()
    private val avatarR = AvatarRenderer()
    private val lens = LensDistortion()
    private val avatarPos = HashMap<String, FloatArray>()
    private val avatarAlpha = HashMap<String, Float>()
    private val portals = ArrayList<Portal>()
    /**
     * Starts as the 3x3 identity (entries 0, 4 and 8 set to 1), so UVs pass through unchanged
     * until a real mapping is known.
     */
    private val camUv = FloatArray(9).also { it[0] = 1f; it[4] = 1f; it[8] = 1f }
    private val glassesEye = GlassesEye()
    private val monoView = FloatArray(16)
    private val monoProj = FloatArray(16)
    private val eyeShift = FloatArray(16)
    private val portalM = FloatArray(16)
    private val portalMvp = FloatArray(16)
    private val audioV = FloatArray(4)
    private val audioW = FloatArray(4)
    /**
     * NaN marks that no floor is known yet; every comparison with NaN is false.
     */
    private var vrFloor = Float.NaN
    private val vrWalls = ArrayList<WallSeg>()
    private val vrBoxes = ArrayList<FurnitureBox>()
    private var boundTick = -1
    /**
     * -10 puts the last time well before the start, so the first timed check reads it as stale.
     */
    private var hazardAt = -10f
    private val rayA = FloatArray(4)
    private val rayB = FloatArray(4)
    private val rayN = FloatArray(4)
    private val pointR = PointRenderer()
    private val lineR = LineRenderer()
    private val depthTex = DepthTexture()
    private val occ = Occlusion()
    private var depthMm = ShortArray(0)
    private var depthTs = -1L
    private var depthAt = -10f
    private val trackCamToWorld = FloatArray(16)
    private val trackSensor = FloatArray(9)
    private var lastTrackTime = -1f
    private val darkRot = FloatArray(9)

    /**
     * The point and line renderers share one Occlusion instance, wired up before any GL create
     * runs.
     */
    init {
        pointR.setOcclusion(occ)
        lineR.setOcclusion(occ)
    }

    /**
     * Start at 1, not 0, so a width/height ratio taken before onSurfaceChanged stays finite.
     */
    private var viewW = 1
    private var viewH = 1
    /**
     * Volatile because displayRotation can be set from another thread while the GL thread reads
     * this flag.
     */
    @Volatile private var geometryDirty = true

    // ── matrices (reused each frame) ────────────────────────────────────────
    private val proj = FloatArray(16)
    private val view = FloatArray(16)
    private val vp = FloatArray(16)
    private val invVp = FloatArray(16)
    private val model = FloatArray(16)
    private val model2 = FloatArray(16)
    private val invModel = FloatArray(16)
    private val mvp = FloatArray(16)
    private val identity = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    private val tmp4 = FloatArray(4)
    private val out4 = FloatArray(4)
    private val planeM = FloatArray(16)

    private val objects = ArrayList<PlacedObj>()
    private var nextId = 1L
    private var mode: ArMode = ArMode.EXPLORE

    private val acc = ScanAccumulator()
    /**
     * Defaults equal STAND_VOL_R and STAND_VOL_H.
     */
    private var volR = 0.35f; private var volH = 0.8f

    /**
     * System.nanoTime is monotonic, so times measured from t0 are unaffected by wall-clock
     * changes.
     */
    private val t0 = System.nanoTime()
    private val fusion = GeoFusion()
    /**
     * Three parallel arrays of POSE_HISTORY (128) entries; one index addresses a time together
     * with its x and z.
     */
    private val poseT = LongArray(POSE_HISTORY)
    private val poseX = FloatArray(POSE_HISTORY)
    private val poseZ = FloatArray(POSE_HISTORY)
    private val geoPosts = LinkedHashMap<String, PostSpec>()
    private val dismissedPosts = HashSet<String>()
    private var lastGeoEval = -10f
    private var nearPosts: Map<String, NearPost> = emptyMap()
    private val navDots = GpuPoints(1024)
    private val beaconDots = GpuPoints(256)
    private val planeDots = GpuPoints(2048)
    private var planeLines = FloatArray(1536)
    private val ringDots = GpuPoints(512)
    private var ringKey = ""
    private val unitCyl = unitCylinder()
    private val unitCircle = circle(64)
    /**
     * Starts at -1 while objVersion starts at 0, so the two differ until a first publish.
     */
    private var pubObjVersion = -1
    private var cachedInfo: List<ObjInfo> = emptyList()
    private val style = PointStyle()
    private val drafts = ArrayList<Draft>()
    private var drawTool = DrawTool.AIR
    private var drawColor = -53867
    private var drawWidth = 0.012f
    private var drawBrush = Brush.NEON
    private val eqDots = GpuPoints(512)
    private val vtmp = FloatArray(4)
    private val vout = FloatArray(4)
    private var airDist = 0.8f
    private var surfaceDist = 1.2f
    private var scanQuality = ScanQuality.STANDARD
    private val posTmp = FloatArray(3)

    @Volatile
    var displayRotation = 0
        set(v) {
            // Only a real change marks geometry dirty, so setting the same rotation again costs
            // nothing.
            if (field != v) {
                field = v
                geometryDirty = true
            }
        }

    // Enough heading samples whose mean direction is consistent.
    private val headingReady: Boolean
        get() = offN > 45 && Math.hypot(offS, offC) > 0.9

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0.03f, 0.04f, 0.08f, 1f)
        gen++
        for ((name, create) in listOf<Pair<String, () -> Unit>>(
            "bg" to bg::create,
            "points" to pointR::create,
            "lines" to lineR::create,
            "vr" to vrWorld::create,
            "fx" to fx::create,
            "repaint" to repaint::create,
            "portal" to portalR::create,
            "avatar" to avatarR::create,
            "lens" to lens::create,
        )) {
            // One failing renderer must not prevent the others from initialising.
            try {
                create()
            } catch (t: Throwable) {
                Log.e(TAG, "GL init failed: $name", t)
            }
        }
        // A new surface means a new GL context whose textures are gone, so the texture binding has
        // to be redone before the next draw.
        texBound = false
        geometryDirty = true
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        // The viewport must follow the new surface size, or drawing keeps the old extent.
        GLES20.glViewport(0, 0, width, height)
        viewW = width
        viewH = height
        geometryDirty = true
    }

    override fun onDrawFrame(gl: GL10?) {
        // Cleared before the session check, so frames without a session show the clear colour
        // instead of stale content.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        ctl.glassesOut.poll(gen)
        val session = ctl.session ?: return
        // Any exception from the frame is logged and dropped here; one escaping onDrawFrame would
        // end the GL render thread, and the next frame simply tries again.
        try {
            drawFrame(session)
        } catch (t: Throwable) {
            Log.e(TAG, "AR frame error", t)
        }
    }
}
