/*
 * Runs one ARCore frame per GL draw call. It binds the camera texture and updates the session;
 * while the camera tracks, it applies queued UI commands, refines heading and geo position,
 * refreshes depth and occlusion, and advances scanning and drawing. It then renders the scene
 * once, twice for cardboard stereo, and again into attached glasses. The matrices proj, view, vp
 * and invVp are shared scratch state: each stereo or glasses eye overwrites them and they are
 * restored to the mono camera afterwards, so publish, picking and taps always see the handset
 * view. Without tracking it draws the camera feed and, if a recent tracked pose and sensor
 * rotation exist, re-renders objects from the rotation sensor alone. Each frame ends by publishing
 * markers, radar, hints and mode state through ctl.update, throttled to about 30 Hz.
 */
package ua.norsaro.arspace.ar

import android.media.Image
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.util.Log
import com.google.ar.core.Anchor
import com.google.ar.core.Camera
import com.google.ar.core.Coordinates2d
import com.google.ar.core.DepthPoint
import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import com.google.ar.core.InstantPlacementPoint
import com.google.ar.core.Plane
import com.google.ar.core.Point
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.CameraNotAvailableException
import java.nio.ByteOrder
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashMap
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import ua.norsaro.arspace.ar.gl.AvatarRenderer
import ua.norsaro.arspace.ar.gl.BackgroundRenderer
import ua.norsaro.arspace.ar.gl.DepthTexture
import ua.norsaro.arspace.ar.gl.EffectsRenderer
import ua.norsaro.arspace.ar.gl.GlassesOutput
import ua.norsaro.arspace.ar.gl.GpuLines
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
import ua.norsaro.arspace.data.Geo
import ua.norsaro.arspace.data.LatLon
import ua.norsaro.arspace.scan.Affine
import ua.norsaro.arspace.scan.ScanAccumulator
import ua.norsaro.arspace.scan.ScanCloud
import ua.norsaro.arspace.scan.ScanIssue
import ua.norsaro.arspace.scan.ScanVolume
import ua.norsaro.arspace.scan.YuvSnapshot

class ArRenderer(private val ctl: ArController) : GLSurfaceView.Renderer {

    companion object {
        /**
         * Friends whose reported distanceM exceeds this are skipped in updateAvatars, so no avatar
         * is created or kept for them.
         */
        private const val AVATAR_MAX_M = 300.0
        private const val BODY_RADIUS_M = 0.35f
        /**
         * drawDark refuses to render from the rotation sensor once the last tracked pose is more
         * than this many seconds old.
         */
        private const val DARK_MAX_S = 600f
        /**
         * The depth sampler is dropped once the newest depth image is older than this many
         * seconds; nearestDepthObstacle and freeDistance then return null.
         */
        private const val DEPTH_MAX_AGE_S = 0.6f
        /**
         * saveEdits emits an EDIT share only after this many seconds pass without a further
         * gesture on the object.
         */
        private const val EDIT_SAVE_DELAY_S = 1.5f
        /**
         * Distance along the view ray where handheldVolume puts the volume when no surface is hit.
         */
        private const val HANDHELD_DIST_M = 0.45f
        /**
         * Handheld scan volume height and radius, swapped in for the stand presets when
         * SetScanHandheld turns on.
         */
        private const val HANDHELD_VOL_H = 0.4f
        private const val HANDHELD_VOL_R = 0.2f
        /**
         * An anchor that stays paused for longer than this many seconds is removed by
         * checkLostAnchors.
         */
        private const val LOST_ANCHOR_GRACE_S = 20f
        /**
         * Accuracy in metres assigned to a position pinned by hand on the map; emitShare reports
         * it for manual positions.
         */
        private const val MANUAL_ACCURACY_M = 3.0
        /**
         * Cap on objects flagged autoHere; updateGeo stops auto-placing posts once this many
         * exist.
         */
        private const val MAX_AUTO_HERE = 50
        /**
         * Per updateGeo pass at most this many posts are materialized, so a long post list is
         * spread over several passes.
         */
        private const val MAX_MATERIALIZE_PER_TICK = 10
        /**
         * placePortal detaches the oldest portals beyond this count.
         */
        private const val MAX_PORTALS = 3
        /**
         * FinishScanning stays in scanning mode and shows a hint when the built cloud has fewer
         * points than this.
         */
        private const val MIN_SCAN_CLOUD = 40
        /**
         * updateOcclusion runs only on frames whose number is a multiple of this.
         */
        private const val OCCLUSION_EVERY_FRAMES = 6L
        /**
         * Objects younger than this (measured from spawnT) are never hidden by occlusion, so a
         * freshly placed object is always seen first.
         */
        private const val OCCLUSION_GRACE_S = 1.5f
        /**
         * occlusionOf counts a point as hidden only when the real surface is nearer by
         * OCCLUSION_MARGIN_M plus OCCLUSION_MARGIN_K times the point's depth.
         */
        private const val OCCLUSION_MARGIN_K = 0.08f
        private const val OCCLUSION_MARGIN_M = 0.4f
        /**
         * Vote count at which an object is hidden, and the ceiling the votes are clamped to.
         */
        private const val OCCLUSION_VOTES_HIDE = 3
        private const val OCCLUSION_VOTES_MAX = 6
        /**
         * Portal centre distance ahead of the camera, and the half width and half height used to
         * scale its quad.
         */
        private const val PORTAL_DIST = 1.6f
        private const val PORTAL_HX = 0.55f
        private const val PORTAL_HY = 1.05f
        /**
         * Length of the camera-pose ring buffer used to find where the camera was when a GPS fix
         * was taken.
         */
        private const val POSE_HISTORY = 128
        /**
         * While scanning, a tap moves the volume only while fewer points than this have been
         * accumulated.
         */
        private const val RELOCATE_MAX_POINTS = 80
        /**
         * Rough GPS placement is tried only after more heading samples than this.
         */
        private const val ROUGH_HEADING_FRAMES = 20
        /**
         * Stand (surface-resting) scan volume height and radius.
         */
        private const val STAND_VOL_H = 0.8f
        private const val STAND_VOL_R = 0.35f
        private const val TAG = "ArRenderer"
        /**
         * Virtual posts are shown only when they lie within this many metres.
         */
        private const val VIRTUAL_NEAR_M = 40.0
        /**
         * Yaw offsets in radians tried in order by placeHereAuto: straight ahead first, then
         * alternating left and right in 0.55 rad steps.
         */
        private val AUTO_ANGLES = floatArrayOf(0f, -0.55f, 0.55f, -1.1f, 1.1f, -1.65f, 1.65f)

        // кола знизу й згори (48 сегментів) + 12 вертикальних ребер, пари вершин — відрізки
        private fun unitCylinder(): FloatArray {
            // Unit radius from y = 0 to y = 1, so drawVolume scales it by (r, h, r) from the
            // volume base; 2 × 48 × 6 + 12 × 6 = 648 floats, 216 vertices, matching size / 3
            // passed to drawDynamic.
            val seg = 48
            val v = ArrayList<Float>()
            for (y in floatArrayOf(0f, 1f)) {
                for (i in 0 until seg) {
                    val a0 = 2.0 * Math.PI * i / seg; val a1 = 2.0 * Math.PI * (i + 1) / seg
                    v.addAll(listOf(cos(a0).toFloat(), y, sin(a0).toFloat(), cos(a1).toFloat(), y, sin(a1).toFloat()))
                }
            }
            for (i in 0 until 12) {
                val a = 2.0 * Math.PI * i / 12
                v.addAll(listOf(cos(a).toFloat(), 0f, sin(a).toFloat(), cos(a).toFloat(), 1f, sin(a).toFloat()))
            }
            return v.toFloatArray()
        }
        /**
         * Flat ring of seg line segments of radius 1 in the XZ plane, six floats per segment;
         * circle(64) gives 384 floats or 128 vertices, scaled per object in drawSelection.
         */
        private fun circle(seg: Int): FloatArray { val v = FloatArray(seg * 6); for (i in 0 until seg) { val a0 = 2.0 * Math.PI * i / seg; val a1 = 2.0 * Math.PI * (i+1) / seg
            v[i*6] = cos(a0).toFloat(); v[i*6+1] = 0f; v[i*6+2] = sin(a0).toFloat()
            v[i*6+3] = cos(a1).toFloat(); v[i*6+4] = 0f; v[i*6+5] = sin(a1).toFloat() }; return v }
    }

    /**
     * Nav target for which the arrival message was already shown; cleared when navigation stops,
     * so the same target can announce arrival again later.
     */
    private var arrivedNotified: NavTarget? = null
    /**
     * Set after the first auto-placed-posts message, so that message appears once until
     * resetScene.
     */
    private var autoHereNotified = false
    /**
     * Running slot counter shared by all placeHereAuto calls, so consecutive posts land on
     * different angles and distance rings instead of the same spot.
     */
    private var autoSlot = 0
    /**
     * Centre of the VR safe boundary in world XZ, captured from the camera when VR starts or the
     * boundary is redrawn.
     */
    private var boundSet = false; private var boundX = 0f; private var boundZ = 0f
    /**
     * camUv has been filled for the current display geometry; cleared when the geometry changes so
     * it is rebuilt.
     */
    private var camUvReady = false
    /**
     * Camera position of the current frame; drawDark overwrites it with the remembered pose.
     */
    private var camX = 0f
    private var camY = 0f
    private var camZ = 0f
    /**
     * Draft that receives points while a finger is down; null between strokes.
     */
    private var cur: Draft? = null
    /**
     * True only while drawDark renders; anchorPos and drawObject then accept the stored positions
     * of untracked objects.
     */
    private var darkMode = false
    /**
     * Sampler over the latest depth image; null when depth is off or stale.
     */
    private var depth: DepthSampler? = null
    /**
     * Lowest tracked upward plane 0.6–2.2 m below the camera, from rebuildPlanes; kept after
     * planes vanish until resetScene.
     */
    private var floorY: Float? = null
    private var frameNo = 0L
    private var gen = 0                  // surface generation, bumped on each onSurfaceCreated
    private var haveTrackPose = false
    /**
     * Degrees added to an ARCore world yaw to get a compass bearing; derived in updateHeading from
     * compass minus camera yaw.
     */
    private var headingOffset = 0f
    /**
     * Last touch point of the current stroke; drawFrame samples it again each frame so a held
     * finger keeps painting as the phone moves.
     */
    private var holdX = 0f
    private var holdY = 0f
    /**
     * Newest GPS fix polled, kept even when the fusion did not take it, for freshFix and roughFix.
     */
    private var lastFix: GeoFix? = null
    /**
     * Last hazard sent to the UI; updateVrSafety compares against it to avoid resending identical
     * updates.
     */
    private var lastHazard: Hazard? = null
    private var lastIssue: ScanIssue? = null
    /**
     * Time of the last UI publish, shared by publish and publishNotTracking for throttling.
     */
    private var lastPublish = 0f
    /**
     * Session seen last frame; a different instance means every anchor belongs to a dead session
     * and the scene is reset.
     */
    private var lastSession: Session? = null
    private var lastT = 0f
    private var lostNotified = false
    private var navHud: NavHud? = null
    /**
     * Bumped on any change that alters the published object list; objInfo rebuilds its cache only
     * when this differs from pubObjVersion.
     */
    private var objVersion = 0
    private var occUvReady = false
    /**
     * Exponentially smoothed sine and cosine of the heading offset, and the number of samples
     * taken.
     */
    private var offS = 0.0; private var offC = 0.0; private var offN = 0
    /**
     * Consecutive samples rejected as outliers by updateHeading.
     */
    private var offOutliers = 0
    /**
     * Portal theme requested while not tracking, applied on the first tracked frame.
     */
    private var pendingPortal: VrTheme? = null
    /**
     * Scatter request made while not tracking, run on the first tracked frame.
     */
    private var pendingScatter: ArCommand.Scatter? = null
    private var placing: PlaceItem? = null
    /**
     * Vertices written into planeLines, two per outline segment.
     */
    private var planeLineVerts = 0
    /**
     * Whether any tracked, non-subsumed plane exists; drives the find-surfaces hint.
     */
    private var planesFound = false
    /**
     * Next write slot of the pose ring buffer; poseN counts filled slots up to POSE_HISTORY.
     */
    private var poseHead = 0
    private var poseN = 0
    /**
     * Screen position written by project(); meaningful only right after a call that returned true.
     */
    private var projX = 0f
    private var projY = 0f
    /**
     * Volume is held in front of the camera instead of resting on a surface.
     */
    private var scanHandheld = false
    /**
     * Stops autoTarget from re-seating the setup volume.
     */
    private var scanLocked = false
    private var scanPaused = false
    /**
     * Counter published to the UI whenever the volume size preset switches.
     */
    private var scanSizeTick = 0
    private var selectedId: Long? = null
    /**
     * Camera texture is bound to the session; cleared on surface recreation or a new session.
     */
    private var texBound = false
    /**
     * texToImage has been attempted for the current session, whether or not the mapping was built.
     */
    private var texMapTried = false
    private var texToImage: Affine? = null
    /**
     * Cached mapping from view pixels to normalized depth texture coordinates; cleared when
     * display geometry changes.
     */
    private var viewToTex: Affine? = null
    /**
     * Current scan cylinder; null when none is placed.
     */
    private var volume: ScanVolume? = null

    private val bg = BackgroundRenderer()
    private val vrWorld = VrWorld()
    private val fx = EffectsRenderer()
    private val repaint = Repaint()
    private val fwd = FloatArray(3)
    private val portalR = PortalRenderer()
    private val avatarR = AvatarRenderer()
    private val lens = LensDistortion()
    /**
     * Smoothed avatar position per friend id, stored as world [x, z].
     */
    private val avatarPos = HashMap<String, FloatArray>()
    /**
     * Fade-in opacity per friend id, rising to 1.
     */
    private val avatarAlpha = HashMap<String, Float>()
    private val portals = ArrayList<Portal>()
    /**
     * 3×3 column-major affine from normalized device coordinates to camera texture UV, identity
     * until updateCamUv fills it; handed to VR and portal shaders.
     */
    private val camUv = FloatArray(9).also { it[0] = 1f; it[4] = 1f; it[8] = 1f }
    private val glassesEye = GlassesEye()
    /**
     * Saved mono view and projection while per-eye passes overwrite view and proj.
     */
    private val monoView = FloatArray(16)
    private val monoProj = FloatArray(16)
    /**
     * Per-eye sideways translation applied in view space.
     */
    private val eyeShift = FloatArray(16)
    private val portalM = FloatArray(16)
    private val portalMvp = FloatArray(16)
    /**
     * Listened object's position in view space and world space, homogeneous.
     */
    private val audioV = FloatArray(4)
    private val audioW = FloatArray(4)
    /**
     * Floor height shared by VR, portals and avatars; NaN until first guessed in drawFrame.
     */
    private var vrFloor = Float.NaN
    /**
     * Walls harvested from vertical planes by collectScene for the VR safety check and shaders.
     */
    private val vrWalls = ArrayList<WallSeg>()
    /**
     * Furniture boxes harvested from upward planes by collectScene.
     */
    private val vrBoxes = ArrayList<FurnitureBox>()
    /**
     * Last boundaryTick applied; a different value in ctl means the user asked to redraw the
     * boundary.
     */
    private var boundTick = -1
    /**
     * Time of the last hazard update; starts far in the past so the first hazard is sent at once.
     */
    private var hazardAt = -10f
    /**
     * Scratch vectors for unprojecting screen rays in nearestDepthObstacle.
     */
    private val rayA = FloatArray(4)
    private val rayB = FloatArray(4)
    private val rayN = FloatArray(4)
    private val pointR = PointRenderer()
    private val lineR = LineRenderer()
    private val depthTex = DepthTexture()
    private val occ = Occlusion()
    /**
     * Reused depth buffer in row-major order, reallocated only when the image size changes.
     */
    private var depthMm = ShortArray(0)
    /**
     * Timestamp of the depth image already copied; -1 forces the next image to be read.
     */
    private var depthTs = -1L
    /**
     * Time depthMm was last filled; staleness is measured from it.
     */
    private var depthAt = -10f
    /**
     * Camera-to-world matrix remembered from the last tracked frame for drawDark.
     */
    private val trackCamToWorld = FloatArray(16)
    /**
     * Sensor rotation remembered together with trackCamToWorld.
     */
    private val trackSensor = FloatArray(9)
    /**
     * Time of that remembered pose, compared against DARK_MAX_S.
     */
    private var lastTrackTime = -1f
    /**
     * Scratch rotation passed to DarkPose.viewMatrix.
     */
    private val darkRot = FloatArray(9)

    init {
        // Point and line renderers share one Occlusion, so switching occ on or off changes depth
        // testing for both.
        pointR.occlusion = occ
        lineR.occlusion = occ
    }

    /**
     * Viewport size in pixels; starts at 1 so divisions before onSurfaceChanged stay finite.
     */
    private var viewW = 1
    private var viewH = 1
    /**
     * Volatile because displayRotation may be written from another thread; drawFrame reads it and
     * sends the new geometry to the session.
     */
    @Volatile private var geometryDirty = true

    // ── matrices (reused each frame) ────────────────────────────────────────
    private val proj = FloatArray(16)
    private val view = FloatArray(16)
    private val vp = FloatArray(16)
    /**
     * Inverse of vp, used to unproject screen points into world rays.
     */
    private val invVp = FloatArray(16)
    private val model = FloatArray(16)
    /**
     * Second scratch model matrix for picking, selection rings and the scan cylinder, so it never
     * clobbers model while an object is drawn.
     */
    private val model2 = FloatArray(16)
    private val invModel = FloatArray(16)
    private val mvp = FloatArray(16)
    /**
     * Model matrix for dot sets that are already in world space.
     */
    private val identity = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    /**
     * Scratch input and output of project().
     */
    private val tmp4 = FloatArray(4)
    private val out4 = FloatArray(4)
    /**
     * Plane centre pose as a matrix, shared by rebuildPlanes and addPlaneLine.
     */
    private val planeM = FloatArray(16)

    private val objects = ArrayList<PlacedObj>()
    /**
     * Ids only grow, so an id never names two objects during the renderer's life.
     */
    private var nextId = 1L
    private var mode: ArMode = ArMode.EXPLORE

    private val acc = ScanAccumulator()
    /**
     * Current volume radius and height; start at the stand preset.
     */
    private var volR = STAND_VOL_R; private var volH = STAND_VOL_H

    /**
     * Origin of the frame time axis; frame time is seconds since construction.
     */
    private val t0 = System.nanoTime()
    private val fusion = GeoFusion()
    /**
     * Ring buffers of camera X and Z with elapsedRealtime stamps, indexed together.
     */
    private val poseT = LongArray(POSE_HISTORY)
    private val poseX = FloatArray(POSE_HISTORY)
    private val poseZ = FloatArray(POSE_HISTORY)
    /**
     * Posts keyed by id in insertion order, which is the order updateGeo visits them.
     */
    private val geoPosts = LinkedHashMap<String, PostSpec>()
    /**
     * Post ids removed by the user; they are not shown again until SetPostId or placeHere clears
     * them.
     */
    private val dismissedPosts = HashSet<String>()
    /**
     * Starts in the past so updateGeo runs on the first tracked frame; setting it to -10 forces
     * the next pass.
     */
    private var lastGeoEval = -10f
    private var nearPosts: Map<String, NearPost> = emptyMap()
    /**
     * Dot buffers rebuilt each frame or on demand; the argument is the initial capacity.
     */
    private val navDots = GpuPoints(1024)
    private val beaconDots = GpuPoints(256)
    private val planeDots = GpuPoints(2048)
    /**
     * Plane outline vertices, three floats each; addPlaneLine doubles the array when full.
     */
    private var planeLines = FloatArray(1536)
    private val ringDots = GpuPoints(512)
    /**
     * Fingerprint of the coverage ring last built; emptied to make drawVolume rebuild it.
     */
    private var ringKey = ""
    private val unitCyl = unitCylinder()
    private val unitCircle = circle(64)
    /**
     * -1 so the first objInfo call always builds the list.
     */
    private var pubObjVersion = -1
    private var cachedInfo: List<ObjInfo> = emptyList()
    private val style = PointStyle()
    /**
     * Strokes of the drawing in progress, in world coordinates.
     */
    private val drafts = ArrayList<Draft>()
    private var drawTool = DrawTool.AIR
    private var drawColor = -53867
    private var drawWidth = 0.012f
    private var drawBrush = Brush.NEON
    private val eqDots = GpuPoints(512)
    private val vtmp = FloatArray(4)
    private val vout = FloatArray(4)
    /**
     * Depth along the ray for air strokes.
     */
    private var airDist = 0.8f
    /**
     * Last surface distance, reused when a surface stroke loses its hit so the line keeps the same
     * depth.
     */
    private var surfaceDist = 1.2f
    private var scanQuality = ScanQuality.STANDARD
    /**
     * Scratch output of anchorPos.
     */
    private val posTmp = FloatArray(3)

    @Volatile
    var displayRotation = 0
        set(v) {
            // Only a real change marks the geometry dirty, avoiding a setDisplayGeometry call each
            // time the same rotation is reported.
            if (field != v) {
                field = v
                geometryDirty = true
            }
        }

    // Enough heading samples whose mean direction is consistent.
    private val headingReady: Boolean
        get() = offN > 45 && Math.hypot(offS, offC) > 0.9

    /**
     * A new surface means a new GL context: gen is incremented so GPU buffers tagged with an older
     * generation are treated as gone, and each renderer recreates its GL resources. texBound is
     * cleared because the background renderer now owns a new texture id that must be handed to the
     * session.
     */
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
        texBound = false
        geometryDirty = true
    }

    /**
     * Keeps the size for NDC-to-pixel conversions; the session learns the new size on the next
     * frame through geometryDirty.
     */
    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
        viewW = width
        viewH = height
        geometryDirty = true
    }

    /**
     * Glasses output is polled with the surface generation even without a session; with no session
     * the frame is only cleared. Any error inside the frame is logged and the next frame simply
     * tries again.
     */
    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        ctl.glassesOut.poll(gen)
        val session = ctl.session ?: return
        try {
            drawFrame(session)
        } catch (t: Throwable) {
            Log.e(TAG, "AR frame error", t)
        }
    }

    /**
     * Steps run in a fixed order: session housekeeping, session.update, timing, then either the
     * not-tracking path or the tracked pipeline. Per-frame state such as camX and the matrices is
     * set before any step that reads it, and all drawing comes after the updates.
     */
    @Throws(CameraNotAvailableException::class)
    private fun drawFrame(session: Session) {
        // Anchors, depth and texture mappings belong to the previous session, so everything
        // derived from them is dropped.
        if (session !== lastSession) {
            resetScene()
            lastSession = session
            texBound = false
            texToImage = null; texMapTried = false
            depthTex.reset(); depthTs = -1L
            depth = null
            haveTrackPose = false
            vrFloor = Float.NaN; boundSet = false
        }

        if (!texBound) {
            // Bound before session.update so the frame's camera image lands in the background
            // texture.
            session.setCameraTextureName(bg.textureId)
            texBound = true
            bg.invalidate()
        }

        if (geometryDirty) {
            session.setDisplayGeometry(displayRotation, viewW, viewH)
            geometryDirty = false
        }

        val frame = session.update()
        val camera = frame.camera

        // cached camera UV mappings are stale after a geometry change
        if (frame.hasDisplayGeometryChanged()) {
            viewToTex = null; occUvReady = false; camUvReady = false
        }

        val now = System.nanoTime()
        val time = (now - t0) / 1e9f
        // dt is clamped to 0–0.1 s: a 2 s stall advances animations and fades by only 0.1 s, and a
        // clock step backwards gives 0.
        val dt = (time - lastT).coerceIn(0f, 0.1f); lastT = time
        frameNo++
        val tracking = camera.trackingState == TrackingState.TRACKING

        // Runs before themes are read, so an unsupported theme is cleared this frame and never
        // passed to a renderer that failed to initialise.
        unsupportedFallback()

        val vr = ctl.vrTheme
        val paint = ctl.repaintTheme

        // The camera feed is darkened behind VR or repaint themes and during scanning, so overlays
        // stand out.
        bg.dim = when {
            vr != null || paint != null -> 0.45f
            mode == ArMode.SCANNING || mode == ArMode.SCAN_REVIEW -> 0.68f
            else -> 1f
        }

        // Without tracking nothing can be anchored: taps and gestures are ignored, but mode
        // commands still run and objects may still be drawn from the rotation sensor.
        if (!tracking) {
            if (lastHazard != null) {
                lastHazard = null
                ctl.update { it.copy(vrHazard = null) }
            }
            GLES20.glViewport(0, 0, viewW, viewH)
            bg.draw(frame)
            drainCommands(session, frame, camera, tracking = false, time)
            // When dark mode rendered, the full publish runs with dark = true; otherwise only the
            // tracking hint is published.
            if (drawDark(time, dt)) publish(camera, time, dark = true)
            else publishNotTracking(camera, time)
            if (ctl.glasses && ctl.glassesOut.attached) drawGlassesIdle(frame)
            return
        }

        darkMode = false

        // Near and far clip planes at 3 cm and 500 m.
        camera.getProjectionMatrix(proj, 0, 0.03f, 500f)
        camera.getViewMatrix(view, 0)
        Matrix.multiplyMM(vp, 0, proj, 0, view, 0)
        // invVp serves this frame's screen rays for taps, picking and depth checks.
        Matrix.invertM(invVp, 0, vp, 0)

        // rememberTrackPose inverts the view set just above, so it must follow getViewMatrix.
        rememberTrackPose(time); updateHeading(camera)
        val cp = camera.pose; camX = cp.tx(); camY = cp.ty(); camZ = cp.tz()

        // recordPose stores the camera position just read, and ingestFixes matches fixes against
        // that history, so both follow the camX update.
        recordPose()
        ingestFixes()
        // Commands run after camera state and before drawing, so a tap uses current matrices and a
        // newly placed object is drawn this frame.
        drainCommands(session, frame, camera, tracking = true, time)
        pendingScatter?.let { pendingScatter = null; scatter(session, camera, it, time) }
        pendingPortal?.let { pendingPortal = null; placePortal(session, camera, it) }
        saveEdits(time)

        // refreshDepth must precede updateOcclusion, which reads the depth sampler it fills.
        updateGeo(session, camera, time)
        checkLostAnchors(time)
        refreshDepth(frame, time)
        updateOcclusion(frame, time)

        // Sampled every frame while a finger is held, so the stroke keeps growing as the phone
        // moves even with a still finger.
        if (mode == ArMode.DRAW) cur?.let { d ->
            drawTarget(frame, holdX, holdY)?.let { addSmoothedPoint(d, it[0], it[1], it[2]) }
        }

        // Every fourth frame while not locked, the setup volume follows the surface under the view
        // centre.
        if (mode == ArMode.SCAN_SETUP && !scanLocked && frameNo % 4 == 0L) autoTarget(session, frame, camera)
        if (mode == ArMode.SCANNING && !scanPaused) {
            // the texture-to-image mapping is built once per session
            if (!texMapTried) {
                texToImage = Affine.from(frame, Coordinates2d.TEXTURE_NORMALIZED, Coordinates2d.IMAGE_PIXELS,
                    1f, 1f)
                texMapTried = true
            }
            // acc.addFrame receives texToImage even when the mapping could not be built and is
            // null.
            acc.addFrame(frame, camera, texToImage, ctl.depthEnabled)
            // UI state is re-pushed only when the scan issue changes.
            if (acc.issue != lastIssue) { lastIssue = acc.issue; pushModeState() }
        }

        // Planes are rebuilt every 15th frame, or every 5th frame while no plane dots exist yet.
        if (frameNo % 15L == 0L || (planeDots.count == 0 && frameNo % 5L == 0L)) rebuildPlanes(session)
        // damp = exp(-3.5 × dt); at 30 fps that is about 0.89 per frame, so a glide offset halves
        // in about 0.2 s.
        val damp = Math.exp((-dt * 3.5f).toDouble()).toFloat()
        val it2 = objects.iterator()
        while (it2.hasNext()) {
            val po = it2.next()
            // Stopped anchors never recover, so the object leaves the list.
            if (po.anchor.trackingState == TrackingState.STOPPED) {
                it2.remove(); objVersion++; continue    // lost for good

            }
            if (po.anchor.trackingState == TrackingState.TRACKING) {
                val ap = po.anchor.pose
                // The stored position lets drawDark and modelMatrix place the object after its
                // anchor stops tracking.
                po.px = ap.tx(); po.py = ap.ty(); po.pz = ap.tz(); po.hasPos = true
            }
            if (po.glideX == 0f && po.glideZ == 0f) continue   // nothing in flight

            po.glideX *= damp; po.glideZ *= damp
            // Offsets under 5 mm in total snap to zero so later frames skip settled objects.
            if (abs(po.glideX) + abs(po.glideZ) < 0.005f) { po.glideX = 0f; po.glideZ = 0f }
        }

        // guess the floor below the camera; a detected floor overrides the guess
        if (vrFloor.isNaN() || camY - 1.9f > vrFloor) vrFloor = camY - 1.4f
        // The floor guess above is 1.4 m below the camera and is redone once the floor ends up
        // more than 1.9 m below it: camY 1.0 with vrFloor -1.0 gives -0.9 > -1.0, so vrFloor
        // becomes -0.4. lowestFloor returns a value only every 30th frame and then overrides the
        // guess.
        lowestFloor(session)?.let { vrFloor = it }

        updateCamUv(frame)
        // Safety, portals, audio and avatars are updated before any drawing; updatePortals may
        // enter or leave a theme.
        updateVrSafety(session, frame, camera, time)
        updatePortals()
        updateListener(camera)
        updateAvatars(dt)

        // Re-read because updatePortals may have just changed the theme.
        val vrNow = ctl.vrTheme
        // Captured before stereo or VR switch occ off, so VR still gets the occlusion guard when
        // depth is ready.
        val depthReady = occ.enabled
        // The guard applies only inside VR; repaint only outside VR; both need depth.
        val guard = if (vrNow != null && depthReady) occ else null
        val paintNow = if (vrNow == null && depthReady) paint else null

        val stereo = ctl.cardboard
        // Handset occlusion is off for VR and stereo; refreshDepth recomputes occ.enabled next
        // frame.
        if (vrNow != null || stereo) occ.enabled = false

        if (stereo) {
            System.arraycopy(view, 0, monoView, 0, 16); System.arraycopy(proj, 0, monoProj, 0, 16)

            // The camera's right axis in world space, along which each eye is shifted.
            val right = camera.pose.xAxis
            val halfW = viewW / 2

            lens.k1 = ctl.lensK1; lens.k2 = ctl.lensK2; lens.zoom = ctl.lensZoom; lens.grid = ctl.lensGrid
            // lens.begin is called only when correction is on, and lens.end runs only if it
            // returned true.
            val lensed = ctl.lensCorrection && lens.begin(viewW, viewH, gen)
            for (eye in 0 until 2) {
                val rEye = ctl.ipd
                val sign = if (eye == 0) -1f else 1f
                // Half the IPD, negative for the left eye: with ipd 0.064 the left eye moves 0.032
                // m one way along the camera's right axis and the right eye the other way.
                val sShift = sign * rEye / 2f
                GLES20.glViewport(eye * halfW, 0, halfW, viewH)
                GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT)
                // shift the view sideways by half the IPD
                Matrix.setIdentityM(eyeShift, 0); eyeShift[12] = -sShift
                // Pre-multiplying the view by a view-space translation of -sShift moves the camera
                // sideways by sShift.
                Matrix.multiplyMM(view, 0, eyeShift, 0, monoView, 0)
                // each eye gets half the width, so the horizontal scale doubles
                System.arraycopy(monoProj, 0, proj, 0, 16); proj[0] *= 2f; proj[4] *= 2f; proj[8] *= 2f; proj[12] *= 2f
                // proj is the mono projection with its x row doubled for the half-width viewport;
                // vp and invVp are rebuilt from it.
                Matrix.multiplyMM(vp, 0, proj, 0, view, 0); Matrix.invertM(invVp, 0, vp, 0)

                // only the first eye advances time-based animation
                val eyeDamp = if (eye == 0) dt else 0f
                // The second eye gets dt 0 so hide fades and hologram easing in drawObject advance
                // once per frame; the eye position is offset along the right axis for the shaders.
                drawEye(frame, camera, time, eyeDamp, vrNow, paintNow, guard, crop = true,
                    camX + right[0] * sShift, camY + right[1] * sShift, camZ + right[2] * sShift)
            }

            if (lensed) lens.end()
            // restore the mono matrices
            System.arraycopy(monoView, 0, view, 0, 16); System.arraycopy(monoProj, 0, proj, 0, 16)
            // Restored so publish, picking and the glasses pass see the mono camera.
            Matrix.multiplyMM(vp, 0, proj, 0, view, 0); Matrix.invertM(invVp, 0, vp, 0)

            GLES20.glViewport(0, 0, viewW, viewH)
        } else {
            GLES20.glViewport(0, 0, viewW, viewH)
            drawEye(frame, camera, time, dt, vrNow, paintNow, guard, crop = false,
                camX, camY, camZ)
        }

        // Glasses render after the phone so they reuse this frame's updated state; they restore
        // the shared matrices themselves before publish.
        if (ctl.glasses && ctl.glassesOut.attached) drawGlasses(frame, camera, time, vrNow, guard)
        publish(camera, time, dark = false)
    }

    // draws the scene again into the attached glasses output, mono or side by side
    private fun drawGlasses(frame: Frame, camera: Camera, time: Float, vr: VrTheme?, guard: Occlusion?) {
        // Re-renders the frame into the external output with its own viewport and projection, one
        // eye or two side by side. The handset's occlusion flag and mono matrices are saved first
        // and restored in finally even if drawing throws; begin returning false skips the pass.
        val out = ctl.glassesOut
        if (!out.begin(gen)) return

        val occWas = occ.enabled
        System.arraycopy(view, 0, monoView, 0, 16); System.arraycopy(proj, 0, monoProj, 0, 16)

        try {
            // Depth occlusion is aligned to the phone view, so it is off for this pass.
            occ.enabled = false
            val W = out.width; val H = out.height
            GLES20.glViewport(0, 0, W, H)
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

            val see = ctl.glassesView == GlassesView.SEE_THROUGH
            val sbs = ctl.glassesSbs
            val eyes = if (sbs) 2 else 1
            val eyeW = W / eyes
            // Per-eye aspect: a 1920×1080 side-by-side output gives eyes 960 wide, aspect about
            // 0.89.
            val aspect = eyeW.toFloat() / H
            val right = camera.displayOrientedPose.xAxis

            for (eye in 0 until eyes) {
                val rEye = ctl.ipd
                // Mono output has sign 0, so no eye shift is applied.
                val sign = when {
                    !sbs -> 0f; eye == 0 -> -1f; else -> 1f
                }
                val sShift = sign * rEye / 2f
                GLES20.glViewport(eye * eyeW, 0, eyeW, H)
                // per-eye depth clear, scoped to this eye's viewport
                GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT)

                Matrix.setIdentityM(eyeShift, 0); eyeShift[12] = -sShift
                Matrix.multiplyMM(view, 0, eyeShift, 0, monoView, 0)

                glassesProjection(see, aspect)
                Matrix.multiplyMM(vp, 0, proj, 0, view, 0); Matrix.invertM(invVp, 0, vp, 0)

                // Output height in pixels, used by drawEye to size points.
                glassesEye.heightPx = H
                glassesEye.seeThrough = see
                // dt 0 keeps animation state from advancing twice; repaint is not drawn on
                // glasses.
                drawEye(frame, camera, time, 0f, vr, null, guard, crop = false,
                    camX + right[0] * sShift, camY + right[1] * sShift, camZ + right[2] * sShift,
                    glasses = glassesEye)
            }
        } catch (t: Throwable) {
            Log.e("ArRenderer", "glasses frame error", t)
        } finally {
            // restore the handset's occlusion state and mono matrices
            occ.enabled = occWas
            // Mono matrices restored for publish and the next frame.
            System.arraycopy(monoView, 0, view, 0, 16); System.arraycopy(monoProj, 0, proj, 0, 16)
            Matrix.multiplyMM(vp, 0, proj, 0, view, 0); Matrix.invertM(invVp, 0, vp, 0)
            // Restores the handset clear colour set in onSurfaceCreated.
            GLES20.glClearColor(0.03f, 0.04f, 0.08f, 1f)
            out.end()
            GLES20.glViewport(0, 0, viewW, viewH)
        }
    }

    // see-through uses the glasses' own field of view; the camera view stretches
    // the phone projection vertically to fit the eye's aspect
    private fun glassesProjection(see: Boolean, aspect: Float) {
        // See-through uses a perspective from the glasses' field of view; sx and sy record the
        // ratio of the phone's projection scales to the glasses', so screen-space effects in
        // drawEye line up.
        if (see) {
            Matrix.perspectiveM(proj, 0, GlassesMath.fovYDeg(ctl.glassesFovDeg, aspect), aspect, 0.03f, 500f)
            glassesEye.sx = monoProj[0] / proj[0]
            glassesEye.sy = monoProj[5] / proj[5]
        } else {
            // Camera view keeps the phone projection and multiplies its y row by ky so the camera
            // image and AR layers stretch together; sy = 1 / ky tells the background how much of
            // the image to show.
            System.arraycopy(monoProj, 0, proj, 0, 16)
            val ky = GlassesMath.cameraScaleY(aspect, viewW.toFloat() / viewH.coerceAtLeast(1))
            proj[1] *= ky; proj[5] *= ky; proj[9] *= ky; proj[13] *= ky
            glassesEye.sx = 1f; glassesEye.sy = 1f / ky
        }
    }

    // glasses output while not tracking: only the camera feed, and only in CAMERA view
    private fun drawGlassesIdle(frame: Frame) {
        // While tracking is lost, see-through glasses get black and camera view gets the feed
        // stretched by the same ky as glassesProjection, one region per eye. The output is
        // released and viewport and clear colour restored in finally.
        val out = ctl.glassesOut
        if (!out.begin(gen)) return
        try {
            GLES20.glViewport(0, 0, out.width, out.height)
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

            if (ctl.glassesView == GlassesView.CAMERA) {
                val sbs = ctl.glassesSbs
                val eyes = if (sbs) 2 else 1
                val eyeW = out.width / eyes
                val ky = GlassesMath.cameraScaleY(eyeW.toFloat() / out.height, viewW.toFloat() / viewH.coerceAtLeast(1))
                for (eye in 0 until eyes) {
                    GLES20.glViewport(eye * eyeW, 0, eyeW, out.height)
                    bg.drawRegion(frame, 1f, 1f / ky)
                }
            }
        } catch (t: Throwable) {
            Log.e("ArRenderer", "glasses idle frame error", t)
        } finally {
            GLES20.glClearColor(0.03f, 0.04f, 0.08f, 1f)
            out.end()
            GLES20.glViewport(0, 0, viewW, viewH)
        }
    }

    /**
     * Draws one view with whatever proj, view and vp are current, from eye position (ex, ey, ez).
     * The background comes first (VR world, camera image, or nothing for see-through), then
     * overlays in fixed order: planes, portals, avatars, objects, navigation, drafts, scan volume
     * and live points, and finally the full-screen effect. A non-null glasses switches clip scales
     * and the point-size height to the glasses output.
     */
    private fun drawEye(
        frame: Frame, camera: Camera, time: Float, dt: Float,
        vr: VrTheme?, paint: VrTheme?, guard: Occlusion?, crop: Boolean,
        ex: Float, ey: Float, ez: Float, glasses: GlassesEye? = null,
    ) {
        // Per-draw clip scale: the glasses' region, half the width when
        // cropped, or the full frame.
        val sx = glasses?.sx ?: if (crop) 0.5f else 1.0f
        val sy = glasses?.sy ?: 1f
        // VR world, repaint, portals and effects get the same clip scales, so their screen-space
        // lookups match the cropped or stretched view.
        vrWorld.scrScaleX = sx; vrWorld.scrScaleY = sy
        // Optical passthrough — see the real world, don't draw the camera image.
        vrWorld.cameraBlack = glasses?.seeThrough == true
        repaint.scrScaleX = sx
        portalR.scrScaleX = sx; portalR.scrScaleY = sy
        // Portals get the camera feed, except with optical-passthrough
        // glasses, which have no camera image to show.
        val camTex = if (glasses != null && glasses.seeThrough) 0 else bg.textureId
        // The VR world always receives the real camera texture; for see-through it is blacked out
        // through cameraBlack instead.
        val vrCam = bg.textureId
        val fwd = this.fwd
        val z = camera.pose.zAxis
        // Forward is the -Z axis of the camera pose.
        fwd[0] = -z[0]; fwd[1] = -z[1]; fwd[2] = -z[2]
        if (vr != null) {
            vrWorld.draw(
                invVp, ex, ey, ez, fwd, vrFloor, time, vr, guard,
                vrCam, camUv,
            )
        } else if (glasses != null) {
            // Optical passthrough — the wearer sees the real world through the
            // lenses, so the camera frame is not drawn as an opaque image.
            // The AR layers below still render.
            if (!glasses.seeThrough) bg.drawRegion(frame, sx, sy)
        } else {
            // crop = true in stereo shows only part of the image per eye.
            bg.draw(frame, crop = crop)
            if (paint != null) {
                repaint.draw(invVp, ex, ey, ez, fwd, time, paint, occ,
                    depthTex.width, depthTex.height, bg.textureId)
            }
        }

        // ppu is pixels per metre at one metre depth: proj[5] is the vertical focal scale in NDC,
        // so proj[5] = 2 on a 2000 px tall view gives 2000; renderers divide by depth to size
        // points.
        val ppu = proj[5] * (glasses?.heightPx ?: viewH) / 2f
        if (mode == ArMode.PLACING || mode == ArMode.SCAN_SETUP) drawPlanes(time, ppu)
        drawPortals(time, vr, ex, ey, ez, camTex)
        drawAvatars(time, ex, ez)
        // Tags are skipped here; they appear only as screen markers.
        for (o in objects) {
            if (o.kind != ObjKind.TAG) drawObject(o, time, dt, ppu)
        }
        drawNav(camera, time, ppu)
        if (mode == ArMode.DRAW) drawDrafts(time, ppu)

        if (mode == ArMode.SCAN_SETUP || mode == ArMode.SCANNING || mode == ArMode.SCAN_REVIEW) drawVolume(time, ppu)
        if (mode == ArMode.SCANNING || mode == ArMode.SCAN_REVIEW) {
            volume?.let { vol ->
                // Live accumulated points in world space (identity model matrix).
                style.holo = 0f; style.progress = 1f; style.opacity = 1f
                // Point size is 1.8 voxels, so neighbouring voxels overlap.
                style.worldSize = acc.voxel * 1.8f
                style.scanGlow = if (mode == ArMode.SCANNING) 0.7f else 0.3f
                // Clip to the height of the scan volume.
                style.minY = vol.y; style.maxY = vol.y + vol.h
                style.additive = false // opaque blending
                // Live points are already in world space, hence the identity model matrix.
                pointR.draw(acc.live, identity, view, proj, style, time, ppu, 1f, gen)
            }
        }
        // Effects go last so they cover every other layer.
        ctl.effect?.let { fx.scrScaleX = sx; fx.draw(invVp, ex, ey, ez, time, it) }
    }

    private fun unsupportedFallback() {
        // Runs every frame, but each branch fires once: clearing the theme or effect makes its
        // condition false afterwards. fxFailed stays set in the controller.
        if (ctl.vrTheme != null && !vrWorld.ready) {
            ctl.vrTheme = null
            ctl.emit(ArEvent.Message("Віртуальні світи не підтримує відеокарта цього телефона — лишаємо камеру"))
        }
        if (ctl.repaintTheme != null && !repaint.ready) {
            ctl.repaintTheme = null
            ctl.emit(ArEvent.Message("Перефарбовування не підтримує відеокарта цього телефона"))
        }
        if (ctl.effect != null && !fx.ready) {
            ctl.fxFailed = true; ctl.effect = null
            ctl.emit(ArEvent.Message("Ефекти не підтримує відеокарта цього телефона"))
        }
    }

    private fun updateVrSafety(session: Session, frame: Frame, camera: Camera, time: Float) {
        // Boundary uniforms are refreshed every frame; obstacle checks run on a quarter of frames.
        val cfg = ctl.vrSafety
        val vrOn = ctl.vrTheme != null
        // (re)define the configured safe-boundary, once (or when explicitly redrawn)
        if (cfg.boundaryR > 0f && vrOn) {
            // The boundary centre is captured once per VR session at the camera position, or again
            // when boundaryTick changes; VR off or a zero radius clears it.
            if (!boundSet || boundTick != ctl.boundaryTick) {
                boundX = camX; boundZ = camZ; boundSet = true; boundTick = ctl.boundaryTick
            }
        } else boundSet = false

        vrWorld.warnM = cfg.warnM; vrWorld.passM = cfg.passM
        vrWorld.passthrough = cfg.passthrough; vrWorld.density = cfg.density
        vrWorld.bound[0] = boundX; vrWorld.bound[1] = boundZ
        // A radius of 0 in bound[2] means no boundary.
        vrWorld.bound[2] = if (boundSet) cfg.boundaryR else 0f

        if (!vrOn) {
            if (lastHazard != null) { lastHazard = null; ctl.update { it.copy(vrHazard = null) } }
            return
        }
        // Planes are harvested every 15th frame; hazards are evaluated every 4th frame.
        if (frameNo % 15 == 0L) collectScene(session)
        if (frameNo % 4 != 0L) return

        val floor = if (vrFloor.isNaN()) camY - 1.4f else vrFloor
        val cam = camera
        // nearest real near-surface hit (occlusion depth), ground-excluded
        val depthNear = nearestDepthObstacle(frame, cam, floor)
        // VrSafety.nearest receives the depth distance, walls, boxes and boundary; walls and boxes
        // only when scene objects are enabled.
        val h = VrSafety.nearest(
            camX, camZ, cfg, depthNear,
            if (cfg.sceneObjects) vrWalls else emptyList(),
            if (cfg.sceneObjects) vrBoxes else emptyList(),
            boundX, boundZ
        )
        val prev = lastHazard
        // An update is sent when a hazard appears or clears, changes kind or inside/outside state,
        // or moves more than 8 cm; otherwise a standing hazard is re-sent at most every 0.5 s.
        val changed = (h == null) != (prev == null) ||
            (h != null && prev != null && (h.kind != prev.kind || h.outside != prev.outside ||
                abs(h.distanceM - prev.distanceM) > 0.08f))
        if (changed || (h != null && time - hazardAt > 0.5f)) {
            lastHazard = h; hazardAt = time
            ctl.update { it.copy(vrHazard = h) }
        }
    }

    // Harvest AR planes (walls + objects) → pack into vrWorld uniforms.
    private fun collectScene(session: Session) {
        // Walls are vertical planes reduced to a segment through their centre along the plane's x
        // axis; furniture is upward planes between knee and eye height, kept as oriented boxes.
        // Only the nearest MAX_WALLS and MAX_BOXES survive, then both are packed into flat float
        // arrays for vrWorld.
        val floor = if (vrFloor.isNaN()) camY - 1.4f else vrFloor
        vrWalls.clear(); vrBoxes.clear()
        val cfg = ctl.vrSafety
        if (cfg.sceneObjects) {
        for (p in session.getAllTrackables(Plane::class.java)) {
            // Subsumed planes are merged into another plane and skipped to avoid counting them
            // twice.
            if (p.trackingState != TrackingState.TRACKING || p.subsumedBy != null) continue
            val c = p.centerPose; val ax = c.xAxis
            when (p.type) {
                Plane.Type.VERTICAL -> {
                    // Walls narrower than 30 cm are ignored.
                    if (p.extentX < 0.3f) continue
                    val len = Math.hypot(ax[0].toDouble(), ax[2].toDouble()).toFloat()
                    // Written as !(len > 1e-3) so NaN is rejected too; also drops walls whose x
                    // axis is nearly vertical.
                    if (!(len > 1e-3f)) continue
                    // Endpoints at ±half the extent along the horizontal x axis: centre (1, y, 2),
                    // axis (1, 0, 0) and extentX 2 give the segment (0, 2)–(2, 2).
                    val hx = ax[0] / len * p.extentX / 2f; val hz = ax[2] / len * p.extentX / 2f
                    vrWalls.add(WallSeg(c.tx() - hx, c.tz() - hz, c.tx() + hx, c.tz() + hz))
                }
                Plane.Type.HORIZONTAL_UPWARD_FACING -> {
                    val top = c.ty()
                    // floorY is used only when at least 0.3 m below the camera; otherwise the
                    // guessed floor.
                    val fl = floorY?.takeIf { it < camY - 0.3f } ?: floor
                    // Keeps tops at least 25 cm above the floor and at most 30 cm above the
                    // camera, excluding floor and ceiling planes.
                    if (top < fl + 0.25f || top > camY + 0.3f) continue
                    if (p.extentX < 0.2f || p.extentZ < 0.2f) continue
                    if (p.extentX * p.extentZ > 4f) continue          // ignore big floor/ceiling slabs
                    val len = Math.hypot(ax[0].toDouble(), ax[2].toDouble()).toFloat()
                    if (!(len > 1e-3f)) continue
                    // Box centre, half extents, the plane's horizontal x-axis direction as cos and
                    // sin, and top height.
                    vrBoxes.add(FurnitureBox(c.tx(), c.tz(), p.extentX / 2f, p.extentZ / 2f,
                        ax[0] / len, ax[2] / len, top))
                }
                else -> {}
            }
        }
        // Sorting by distance to the camera lets the truncation below keep the nearest ones.
        if (vrWalls.size > 1) vrWalls.sortBy {
            VrSafety.distToSegment(camX, camZ, it) }
        if (vrBoxes.size > 1) vrBoxes.sortBy { VrSafety.distToBox(camX, camZ, it) }
        // keep only the nearest ones
        while (vrWalls.size > VrWorld.MAX_WALLS) vrWalls.removeAt(vrWalls.size - 1)
        while (vrBoxes.size > VrWorld.MAX_BOXES) vrBoxes.removeAt(vrBoxes.size - 1)
        }
        // With sceneObjects off the lists were cleared above, so counts are 0 and the shader sees
        // no walls or boxes.
        vrWorld.wallCount = vrWalls.size
        vrWalls.forEachIndexed { i, w ->
            vrWorld.walls[i * 4] = w.x1; vrWorld.walls[i * 4 + 1] = w.z1
            vrWorld.walls[i * 4 + 2] = w.x2; vrWorld.walls[i * 4 + 3] = w.z2
        }
        vrWorld.boxCount = vrBoxes.size
        vrBoxes.forEachIndexed { i, b ->
            vrWorld.boxes[i * 4] = b.cx; vrWorld.boxes[i * 4 + 1] = b.cz
            vrWorld.boxes[i * 4 + 2] = b.hx; vrWorld.boxes[i * 4 + 3] = b.hz
            // Second vec4 per box: top height, rotation cos and sin, padding.
            vrWorld.boxesB[i * 4] = b.top; vrWorld.boxesB[i * 4 + 1] = b.cos
            vrWorld.boxesB[i * 4 + 2] = b.sin; vrWorld.boxesB[i * 4 + 3] = 0f
        }
    }

    // Nearest horizontal distance (m) to a real surface from the depth map,
    // sampled on a 9x7 grid across screen space and unprojected along the view
    // rays. Hits near the floor, above the head or very close by are ignored.
    private fun nearestDepthObstacle(frame: Frame, camera: Camera, floor: Float): Float? {
        // Returns null with no depth sampler or no view-to-texture mapping; the mapping is built
        // once and cached in viewToTex.
        val d = depth ?: return null
        val map = viewToTex
            ?: Affine.from(frame, Coordinates2d.VIEW, Coordinates2d.TEXTURE_NORMALIZED, viewW, viewH)
                ?.also { viewToTex = it }
            ?: return null
        val z = camera.pose.zAxis
        val fx = -z[0]; val fy = -z[1]; val fz = -z[2]
        var best: Float? = null
        // 63 samples at cell centres: gx = 0 on a 900 px wide view gives sx = 50.
        for (gy in 0 until 7) {
            for (gx in 0 until 9) {
                val sx = (gx + 0.5f) / 9f * viewW
                val sy = (gy + 0.5f) / 7f * viewH
                // Samples with no depth near that texture point are skipped.
                val zd = d.nearestAround(map.x(sx, sy), map.y(sx, sy)) ?: continue
                val nx = sx / viewW * 2f - 1f
                val ny = 1f - sy / viewH * 2f
                // Unprojects this pixel at NDC z = -1 and z = 1 to get its world ray.
                rayN[0] = nx; rayN[1] = ny; rayN[2] = -1f; rayN[3] = 1f
                Matrix.multiplyMV(rayA, 0, invVp, 0, rayN, 0)
                rayN[2] = 1f
                Matrix.multiplyMV(rayB, 0, invVp, 0, rayN, 0)
                val dx = rayB[0] / rayB[3] - rayA[0] / rayA[3]
                val dy = rayB[1] / rayB[3] - rayA[1] / rayA[3]
                val dz = rayB[2] / rayB[3] - rayA[2] / rayA[3]
                val l = Math.sqrt((dx * dx + dy * dy + dz * dz).toDouble()).toFloat()
                if (l < 1e-6f) continue
                val ux = dx / l; val uy = dy / l; val uz = dz / l
                // depth is measured along the camera axis; convert to ray length
                val cosA = ux * fx + uy * fy + uz * fz
                // Rays more than about 78° off the view axis (cos below 0.2) would magnify depth
                // errors and are skipped.
                if (cosA < 0.2f) continue
                // zd is treated as depth along the camera axis; dividing by cosA gives the length
                // along the ray: zd 2, cosA 0.8 → 2.5.
                val range = zd / cosA
                val wy = camY + uy * range
                // Hits less than 15 cm above the floor or more than 0.5 m above the camera are
                // ignored.
                if (wy < floor + 0.15f || wy > camY + 0.5f) continue
                val hd = Math.hypot((ux * range).toDouble(), (uz * range).toDouble()).toFloat()
                // Horizontal distances under 0.35 m are ignored.
                if (hd < 0.35f) continue
                if (best == null || hd < best) best = hd
            }
        }
        return best
    }

    private fun updateCamUv(frame: Frame) {
        // Builds the NDC-to-UV affine by probing the mapping at (0,0), (1,0) and (0,1): columns 0
        // and 1 hold the UV change per unit x and y, column 2 the UV at the origin. It runs once
        // per display geometry; a failed probe leaves camUvReady false and retries next frame.
        if (camUvReady) return
        val a = Affine.from(frame, Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES,
            Coordinates2d.TEXTURE_NORMALIZED, 1f, 1f) ?: return
        val x0 = a.x(0f, 0f); val yy = a.y(0f, 0f)
        camUv[0] = a.x(1f, 0f) - x0; camUv[1] = a.y(1f, 0f) - yy; camUv[2] = 0f
        camUv[3] = a.x(0f, 1f) - x0; camUv[4] = a.y(0f, 1f) - yy; camUv[5] = 0f
        camUv[6] = x0; camUv[7] = yy; camUv[8] = 1f
        camUvReady = true
    }

    // Portals: anchored 1.6 m ahead of the camera, facing it. Crossing the
    // portal plane near its opening enters or leaves its theme. At most three
    // are kept; the oldest anchor is detached.

    private fun placePortal(session: Session, camera: Camera, theme: VrTheme) {
        val zAxis = camera.pose.zAxis
        var dx = -zAxis[0]; var dz = -zAxis[2]
        val len = kotlin.math.sqrt((dx * dx + dz * dz).toDouble()).toFloat()
        // Looking straight up or down leaves no horizontal direction, so -Z is used.
        if (len < 0.001f) { dx = 0f; dz = -1f } else { dx /= len; dz /= len }
        // Feet: VR floor when set, else a default offset under camera height.
        val feetY = if (vrFloor.isNaN()) camY - 1.4f else vrFloor
        // Centre height is the floor plus half-height PORTAL_HY plus 3 cm.
        val pose = Pose.makeTranslation(camX + dx * PORTAL_DIST, feetY + PORTAL_HY + 0.03f, camZ + dz * PORTAL_DIST)
        // yaw = atan2(-dx, -dz) makes the portal normal (sin yaw, cos yaw) point back at the
        // camera, so the viewer starts on the positive side.
        portals.add(Portal(session.createAnchor(pose), theme, atan2(-dx, -dz)))
        // Detaching may throw; runCatching keeps the trimming going.
        while (portals.size > MAX_PORTALS) runCatching { portals.removeAt(0).anchor.detach() }
    }

    // Which side of a portal the camera is on: sign of normal . (camera - anchorPos).
    private fun updatePortals() {
        // Tracks which side of each portal the camera is on and switches themes on a crossing.
        // Stopped anchors are dropped; paused ones are neither updated nor removed.
        val it = portals.iterator()
        while (it.hasNext()) {
            val p = it.next()
            if (p.anchor.trackingState == TrackingState.STOPPED) { it.remove(); continue }
            if (p.anchor.trackingState != TrackingState.TRACKING) continue
            val ap = p.anchor.pose
            val dx = camX - ap.tx(); val dz = camZ - ap.tz()
            val fx = sin(p.yaw); val fz = cos(p.yaw)
            val s = dx * fx + dz * fz   // signed distance from the portal plane
            // Sideways offset along the portal plane.
            val lat = dx * fz - dz * fx
            val side = if (s >= 0f) 1 else -1
            // A crossing counts only within 0.77 m sideways and 1.65 m vertically of the centre,
            // so walking around the portal changes nothing.
            val near = abs(lat) < 0.77f && abs(camY - ap.ty()) < 1.65f
            // side 0 marks a new portal whose first frame only records the side. Crossing to the
            // negative side enters the theme and drops repaint; crossing back exits only if the
            // active theme is this portal's.
            if (p.side != 0 && side != p.side && near) {
                if (side < 0) { ctl.repaintTheme = null; ctl.vrTheme = p.theme }   // stepped in
                else if (ctl.vrTheme === p.theme) ctl.vrTheme = null               // stepped out
            }
            p.side = side
        }
    }

    private fun drawPortals(time: Float, vr: VrTheme?, ex: Float, ey: Float, ez: Float, camTex: Int) {
        // Model = translate to anchor, turn by yaw, scale the quad to PORTAL_HX by PORTAL_HY; the
        // renderer is told whether a theme is active.
        for (p in portals) {
            if (p.anchor.trackingState != TrackingState.TRACKING) continue
            val ap = p.anchor.pose
            Matrix.setIdentityM(portalM, 0)
            Matrix.translateM(portalM, 0, ap.tx(), ap.ty(), ap.tz())
            Matrix.rotateM(portalM, 0, Math.toDegrees(p.yaw.toDouble()).toFloat(), 0f, 1f, 0f)
            Matrix.scaleM(portalM, 0, PORTAL_HX, PORTAL_HY, 1f)
            Matrix.multiplyMM(portalMvp, 0, vp, 0, portalM, 0)
            portalR.draw(portalMvp, invVp, ex, ey, ez, vrFloor, time, p.theme, vr != null, camTex, camUv)
        }
    }

    /**
     * The target comes from the friend's geo position through the fusion; without it, once heading
     * has a few samples, friends are placed by bearing and distance. Positions ease toward targets
     * and fade in; entries for friends no longer listed or too far are removed.
     */
    private fun updateAvatars(dt: Float) {
        val friends = ctl.friends
        val alive = HashSet<String>()
        for (f in friends) {
            if (f.distanceM > AVATAR_MAX_M) continue
            var target = geoToWorld(LatLon(f.lat, f.lon))
            if (target == null) {
                // offN ≤ 3 means headingOffset cannot yet convert bearings.
                if (offN <= 3) continue
                // No world position: place by bearing and distance, capped at 25 m.
                val rad = Math.toRadians(f.bearingDeg - headingOffset)
                // Distance clamped to 1.5–25 m: 60 m → 25, 0.5 → 1.5. Bearing minus heading offset
                // is a world yaw with north along -Z, hence z = camZ − d·cos.
                val d = min(f.distanceM, 25.0).toFloat().coerceAtLeast(1.5f)
                target = floatArrayOf(camX + d * sin(rad).toFloat(), camZ - d * cos(rad).toFloat())
            }
            alive.add(f.id)
            // A friend seen for the first time appears at its target without easing.
            val pos = avatarPos.getOrPut(f.id) { target.clone() }
            // Frame-rate independent easing: at dt = 1/30 s about 5 % of the gap closes per frame.
            val a = 1f - exp(-1.5f * dt)
            pos[0] += (target[0] - pos[0]) * a
            pos[1] += (target[1] - pos[1]) * a
            // Opacity reaches 1 after about 0.67 s.
            avatarAlpha[f.id] = ((avatarAlpha[f.id] ?: 0f) + 1.5f * dt).coerceAtMost(1f)
        }
        avatarPos.keys.retainAll(alive)
        avatarAlpha.keys.retainAll(alive)
    }

    private fun drawAvatars(time: Float, ex: Float, ez: Float) {
        // Avatars stand on vrFloor or 1.4 m below the camera; alpha drops to 0.6 at 40 m or more
        // and by a further factor 0.7 for fixes worse than 30 m.
        if (avatarPos.isEmpty()) return
        val feet = if (vrFloor.isNaN()) camY - 1.4f else vrFloor
        for (f in ctl.friends) {
            val p = avatarPos[f.id] ?: continue
            val c = avatarColor(f.id)
            val far = if (f.distanceM < 40) 1f else 0.6f
            val alpha = (avatarAlpha[f.id] ?: 0f) * far * if (f.accuracyM > 30f) 0.7f else 1f
            avatarR.draw(vp, p[0], feet, p[1], ex, ez, c[0], c[1], c[2], time, f.waving, alpha)
        }
    }

    /**
     * Stable colour per id: the hash picks a hue, split into sector h.toInt() 0–5 and ramp x, a
     * full-saturation HSV-to-RGB, then lifted toward white. Hash mod 360 = 90 gives h 1.5, x 0.5,
     * sector 1 → (0.5, 1, 0) → (0.675, 1, 0.35).
     */
    private fun avatarColor(id: String): FloatArray {
        val h = ((id.hashCode() and 0x7fffffff) % 360) / 60f
        val x = 1f - abs(h % 2f - 1f)
        val (r, g, b) = when (h.toInt()) {
            0 -> floatArrayOf(1f, x, 0f); 1 -> floatArrayOf(x, 1f, 0f)
            2 -> floatArrayOf(0f, 1f, x); 3 -> floatArrayOf(0f, x, 1f)
            4 -> floatArrayOf(x, 0f, 1f); else -> floatArrayOf(1f, 0f, x)
        }
        // Soften toward white.
        return floatArrayOf(0.35f + 0.65f * r, 0.35f + 0.65f * g, 0.35f + 0.65f * b)
    }

    // ---- spatial audio ----
    private fun updateListener(camera: Camera) {
        // Listener yaw is the camera's world yaw; the ambient theme is VR, else repaint, else the
        // newest portal's theme.
        val zAxis = camera.pose.zAxis
        ctl.listenerYaw = atan2(-zAxis[0], -zAxis[2])
        ctl.ambientTheme = ctl.vrTheme ?: ctl.repaintTheme ?: portals.lastOrNull()?.theme
        // Directional: move the listened object's stored position into view
        // space, pan by its sideways offset and attenuate by distance;
        // musicGain holds the left/right scale.
        val eq = ctl.eqObjectId
        val obj = if (eq != null) objects.firstOrNull { it.id == eq } else null
        // With no listened object or no stored position both channels play at full gain.
        if (obj == null || !obj.hasPos) { ctl.musicGain[0] = 1f; ctl.musicGain[1] = 1f; return }
        audioW[0] = obj.px; audioW[1] = obj.py; audioW[2] = obj.pz; audioW[3] = 1f
        // Into view space, so x is sideways and z is depth, negative in front.
        Matrix.multiplyMV(audioV, 0, view, 0, audioW, 0)
        val d = kotlin.math.sqrt((audioV[0] * audioV[0] + audioV[1] * audioV[1] + audioV[2] * audioV[2]).toDouble()).toFloat().coerceAtLeast(0.1f)
        val s = (audioV[0] / d).coerceIn(-1f, 1f)
        // No falloff within 0.7 m; beyond, 1 / (1 + 0.35 (d − 0.7)): d = 3.56 m gives 0.5; never
        // below 0.12.
        val dist = (1f / (1f + ((d - 0.7f).coerceAtLeast(0f)) * 0.35f)).coerceIn(0.12f, 1f)
        // Positive view z is behind the camera; sounds behind play at 80 %.
        val front = if (audioV[2] > 0f) 0.8f else 1f
        // Pan angle runs 0–π/2: centre s = 0 gives cos = sin ≈ 0.707, ×1.414 ≈ 1 each; fully right
        // s = 1 gives left 0 and right capped at 1.
        val a = (s + 1f) * (Math.PI.toFloat() / 4f)  // constant-power pan
        ctl.musicGain[0] = (dist * front * cos(a) * 1.414f).coerceAtMost(1f)
        ctl.musicGain[1] = (dist * front * sin(a) * 1.414f).coerceAtMost(1f)
    }

    // ---- depth ----

    private fun refreshDepth(frame: Frame, time: Float) {
        // Busy scanning: skip the (not needed) depth acquire entirely.
        val scanning = mode == ArMode.SCANNING || mode == ArMode.SCAN_REVIEW
        // With depth off or during scanning no image is acquired; occlusion is off and the old
        // sampler dies after DEPTH_MAX_AGE_S.
        if (!ctl.depthEnabled || scanning) {
            occ.enabled = false
            if (time - depthAt > DEPTH_MAX_AGE_S) depth = null
            return
        }
        // Acquisition throws when no depth image is available; treated as no new image this frame.
        val img = try { frame.acquireDepthImage16Bits() } catch (_: Exception) { null }
        if (img != null) {
            try {
                // An unchanged timestamp is the same image, so copying is skipped.
                if (img.timestamp != depthTs) {
                    depthTs = img.timestamp
                    val w = img.width; val h = img.height
                    if (depthMm.size != w * h) depthMm = ShortArray(w * h)
                    val plane = img.planes[0]
                    // duplicate() leaves the image buffer's own position untouched; pixels are
                    // read as little-endian shorts at rowStride and pixelStride offsets.
                    val bb = plane.buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
                    val rowStride = plane.rowStride; val pstride = plane.pixelStride
                    val limit = bb.limit()
                    for (y in 0 until h) {
                        val row = y * rowStride
                        for (x in 0 until w) {
                            val i = row + x * pstride
                            // Offsets whose two bytes would run past the buffer limit become 0.
                            depthMm[y * w + x] = if (i + 1 < limit) bb.getShort(i) else 0
                        }
                    }
                    depthAt = time
                    depth = DepthSampler(depthMm, w, h)
                    // Uploaded with gen so the texture follows surface recreation.
                    depthTex.upload(depthMm, w, h, gen)
                }
            } finally { img.close() }
        }
        if (time - depthAt > DEPTH_MAX_AGE_S) depth = null
        // Same probing as updateCamUv, written into occ.uvTransform once per display geometry.
        if (!occUvReady) {
            val a = Affine.from(frame, Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES,
                Coordinates2d.TEXTURE_NORMALIZED, 1f, 1f)
            if (a != null) {
                val x0 = a.x(0f, 0f); val yy = a.y(0f, 0f)
                occ.uvTransform[0] = a.x(1f, 0f) - x0; occ.uvTransform[1] = a.y(1f, 0f) - yy; occ.uvTransform[2] = 0f
                occ.uvTransform[3] = a.x(0f, 1f) - x0; occ.uvTransform[4] = a.y(0f, 1f) - yy; occ.uvTransform[5] = 0f
                occ.uvTransform[6] = x0; occ.uvTransform[7] = yy; occ.uvTransform[8] = 1f
                occUvReady = true
            }
        }
        occ.viewW = viewW.toFloat(); occ.viewH = viewH.toFloat(); occ.textureId = depthTex.textureId
        // Occlusion only with fresh depth, an uploaded texture and a valid UV transform.
        occ.enabled = depth != null && depthTex.ready && occUvReady
    }

    // Remember the camera->world pose and the sensor rotation of this tracked
    // frame so drawDark() can rebuild the view from later sensor readings.
    private fun rememberTrackPose(time: Float) {
        // Without a 9-element sensor rotation no pose is remembered, so dark mode cannot start.
        val r = ctl.sensorRotation
        if (r == null || r.size < 9) { haveTrackPose = false; return }
        Matrix.invertM(trackCamToWorld, 0, view, 0)
        System.arraycopy(r, 0, trackSensor, 0, 9)
        haveTrackPose = true
        lastTrackTime = time
    }

    /**
     * Without tracking, rebuild the view from the remembered tracked pose and
     * the current sensor rotation, then draw every object except tags.
     * Returns false when no usable pose is remembered (none, or older than 600 s).
     */
    private fun drawDark(time: Float, dt: Float): Boolean {
        val now = ctl.sensorRotation
        if (now == null || now.size < 9 || !haveTrackPose || time - lastTrackTime > DARK_MAX_S) {
            darkMode = false
            return false
        }
        // DarkPose.viewMatrix receives the remembered camera-to-world matrix and the remembered
        // and current sensor rotations, and writes the view, using darkRot as scratch.
        DarkPose.viewMatrix(trackCamToWorld, trackSensor, now, darkRot, view)
        // The position stays at the last tracked pose; only the rotation follows the sensor.
        val tx = trackCamToWorld[12]; val ty = trackCamToWorld[13]; val tz = trackCamToWorld[14]
        // proj is kept from the last tracked frame, since getProjectionMatrix is not called
        // without tracking.
        Matrix.multiplyMM(vp, 0, proj, 0, view, 0)
        Matrix.invertM(invVp, 0, vp, 0)
        // camX–camZ are set so publish and the markers use this position.
        camX = tx; camY = ty; camZ = tz
        darkMode = true
        // No depth occlusion in dark mode.
        occ.enabled = false
        val ppu = proj[5] * viewH / 2f
        for (o in objects) {
            if (o.kind != ObjKind.TAG) drawObject(o, time, dt, ppu)
        }
        return true
    }

    /**
     * Returns false for untracked objects outside dark mode; callers then skip the object or fall
     * back to its stored position.
     */
    private fun anchorPos(o: PlacedObj, out: FloatArray): Boolean {
        // Tracked anchors give their live pose; in dark mode objects with a
        // stored position use that instead.
        if (o.anchor.trackingState == TrackingState.TRACKING) {
            val p = o.anchor.pose
            out[0] = p.tx(); out[1] = p.ty(); out[2] = p.tz()
            return true
        }
        if (darkMode && o.hasPos) { out[0] = o.px; out[1] = o.py; out[2] = o.pz; return true }
        return false
    }

    /**
     * Applies every queued UI command. Zoom, rotation and pan gestures are accumulated and applied
     * once at the end; the mode state is pushed once if any command changed it.
     */
    private fun drainCommands(session: Session, frame: Frame, camera: Camera, tracking: Boolean, time: Float) {
        // Zoom factors multiply, rotations add and the last pan centre wins: pinches of 1.1 and
        // 1.2 in one frame give 1.32.
        var zoomAcc = 1f
        var rotAcc = 0f
        var panTo: FloatArray? = null
        var modeChanged = false
        while (true) {
            // The queue is drained completely each frame, so commands queued between frames run in
            // arrival order.
            val c = ctl.commands.poll() ?: break
            when (c) {
                is ArCommand.Tap -> if (tracking) onTap(session, frame, camera, c.x, c.y, time)
                is ArCommand.Transform -> if (tracking) {
                    // Gestures are dropped when not tracking.
                    zoomAcc = c.zoom * zoomAcc
                    rotAcc += c.rotationDeg
                    // A pan counts only when it moved more than 0.5 in total; its centre becomes
                    // the drag target.
                    if (abs(c.panX) + abs(c.panY) > 0.5f) panTo = floatArrayOf(c.cx, c.cy)
                }
                // Setup starts clean: selection, placement and volume cleared, and handheld
                // reverts to the stand presets.
                ArCommand.BeginScanSetup -> {
                    mode = ArMode.SCAN_SETUP
                    volume = null
                    acc.clear()
                    selectedId = null
                    placing = null
                    scanLocked = false
                    if (scanHandheld) {
                        scanHandheld = false
                        volR = STAND_VOL_R
                        volH = STAND_VOL_H
                        scanSizeTick++
                    }
                    modeChanged = true
                }
                is ArCommand.SetScanHandheld -> if (mode == ArMode.SCAN_SETUP) {
                    // Turning handheld on sizes and places the volume at once if tracking.
                    if (c.on) {
                        scanHandheld = true
                        volR = HANDHELD_VOL_R
                        volH = HANDHELD_VOL_H
                        if (tracking) handheldVolume(frame, camera)
                    } else {
                        scanHandheld = false
                        volR = STAND_VOL_R
                        volH = STAND_VOL_H
                        volume = null
                        scanLocked = false
                    }
                    scanSizeTick++
                    ringKey = ""
                    modeChanged = true
                }
                is ArCommand.SetVolumeSize -> {
                    // New sizes apply immediately during setup; in other modes they are kept for
                    // the next volume.
                    volR = c.radius
                    volH = c.height
                    if (mode == ArMode.SCAN_SETUP) {
                        // A handheld volume keeps its top edge; a floor volume keeps its base.
                        volume = volume?.let {
                            // The handheld volume's y shifts so its centre height stays: y 1.0, h
                            // 0.4 (centre 1.2) resized to 0.6 gives y 0.9, centre still 1.2. A
                            // surface volume keeps its base y.
                            if (scanHandheld) it.copy(y = it.y + it.h / 2f - volH / 2f, r = volR, h = volH)
                            else it.copy(r = volR, h = volH)
                        }
                    }
                    ringKey = ""
                    modeChanged = true
                }
                ArCommand.StartScanning -> {
                    // Starting without a volume places one now; surface volumes fall back to 0.7 m
                    // ahead when no surface is seen.
                    if (volume == null && tracking) {
                        if (scanHandheld) handheldVolume(frame, camera) else autoTarget(session, frame, camera, true)
                    }
                    val v = volume
                    if (v != null) {
                        // The accumulator restarts inside the volume with the chosen quality's
                        // divisor and sample count.
                        acc.reset(v, scanQuality.divisor, scanQuality.samples)
                        mode = ArMode.SCANNING
                        scanPaused = false
                        ringKey = ""
                        scanLocked = true
                        lastIssue = null
                        modeChanged = true
                    } else {
                        ctl.emit(ArEvent.Message("AR ще не бачить простору — повільно поводіть телефоном і спробуйте ще раз"))
                    }
                }
                is ArCommand.SetScanPaused -> {
                    scanPaused = c.paused
                    modeChanged = true
                }
                ArCommand.FinishScanning -> {
                    val cloud: ScanCloud = acc.build()
                    // Too few points keeps scanning so the user can gather more.
                    if (cloud.size < MIN_SCAN_CLOUD) {
                        ctl.emit(ArEvent.Message("Замало точок — наведіть камеру на предмет у зоні й повільно обійдіть його"))
                    } else {
                        mode = ArMode.SCAN_REVIEW
                        scanPaused = true
                        ctl.emit(ArEvent.ScanReady(cloud))
                    }
                    modeChanged = true
                }
                // Resuming only works from review with a volume still present.
                ArCommand.ResumeScanning -> if (mode == ArMode.SCAN_REVIEW && volume != null) {
                    mode = ArMode.SCANNING
                    scanPaused = false
                    modeChanged = true
                }
                ArCommand.ExitScan -> {
                    mode = ArMode.EXPLORE
                    volume = null
                    acc.clear()
                    scanLocked = false
                    modeChanged = true
                }
                ArCommand.PhotoTo3D -> captureSnapshot(frame, true)
                is ArCommand.Place -> {
                    placing = c.item
                    mode = ArMode.PLACING
                    volume = null
                    acc.clear()
                    selectedId = null
                    modeChanged = true
                }
                ArCommand.CancelPlacing -> {
                    placing = null
                    mode = ArMode.EXPLORE
                    modeChanged = true
                }
                ArCommand.Recognize -> captureSnapshot(frame, false)
                is ArCommand.AddTags -> {
                    if (tracking) addTags(session, frame, c.tags, time)
                    else ctl.emit(ArEvent.Message("AR ще не готовий — повільно поводіть телефоном"))
                }
                is ArCommand.Select -> {
                    selectedId = c.id
                    objVersion++
                }
                is ArCommand.SetHolo -> objects.firstOrNull { it.id == c.id }?.let {
                    // A manual hologram choice turns off automatic fading.
                    it.holoAuto = false
                    it.holoTarget = if (c.holo) 1f else 0f
                    objVersion++
                }
                is ArCommand.SetAnim -> objects.firstOrNull { it.id == c.id }?.let {
                    it.anim = c.anim
                    objVersion++
                }
                is ArCommand.Scatter -> {
                    if (tracking) {
                        scatter(session, camera, c, time)
                    } else {
                        pendingScatter = c
                        ctl.emit(ArEvent.Message("🎲 Готуємо сюрприз — повільно поводіть телефоном довкола"))
                    }
                }
                is ArCommand.Replay -> objects.firstOrNull { it.id == c.id }?.let {
                    // Restarting spawnT replays the reveal; scans become holograms again with
                    // auto-fade on.
                    it.spawnT = time
                    if (it.kind == ObjKind.SCAN && it.holoAuto) it.holoTarget = 1f
                    if (it.kind == ObjKind.SCAN) {
                        it.holo = 1f
                        it.holoAuto = true
                    }
                }
                is ArCommand.Remove -> {
                    // The post is dismissed so updateGeo does not show it again.
                    objects.firstOrNull { it.id == c.id }?.postId?.let { dismissedPosts.add(it) }
                    removeObj(c.id)
                }
                is ArCommand.SetTimeline -> objects.firstOrNull { it.id == c.id }?.let {
                    it.timelineProgress = c.progress
                    it.timelineOpacity = c.opacity
                }
                is ArCommand.ClearTimeline -> objects.firstOrNull { it.id == c.id }?.let {
                    // Progress -1 means no timeline; drawObject then follows the spawn reveal.
                    it.timelineProgress = -1f
                    it.timelineOpacity = 1f
                }
                is ArCommand.PlacePortal -> {
                    val theme = c.theme
                    if (tracking) placePortal(session, camera, theme) else pendingPortal = theme
                }
                ArCommand.ClearPortals -> {
                    for (portal in portals) runCatching { portal.anchor.detach() }
                    portals.clear()
                }
                ArCommand.ClearScene -> {
                    // A copy is taken because freeGpu must run after objects is cleared, so its
                    // shared-buffer check finds no other holder.
                    val gone = objects.toList()
                    for (obj in objects) {
                        obj.postId?.let { dismissedPosts.add(it) }
                        runCatching { obj.anchor.detach() }
                    }
                    objects.clear()
                    selectedId = null
                    objVersion++
                    for (obj in gone) freeGpu(obj)
                }
                ArCommand.BeginDraw -> {
                    mode = ArMode.DRAW
                    drafts.clear()
                    cur = null
                    placing = null
                    volume = null
                    acc.clear()
                    selectedId = null
                    modeChanged = true
                }
                is ArCommand.SetBrush -> {
                    drawTool = c.tool
                    drawColor = c.color
                    drawWidth = c.width
                    airDist = c.airDistance
                    drawBrush = c.brush
                }
                is ArCommand.StrokeStart -> if (tracking && mode == ArMode.DRAW) {
                    // Each stroke keeps the brush settings current at its start.
                    val d = Draft(drawColor, drawWidth, drawBrush)
                    drafts.add(d)
                    cur = d
                    holdX = c.x
                    holdY = c.y
                    drawTarget(frame, c.x, c.y)?.let { addSmoothedPoint(d, it[0], it[1], it[2]) }
                    modeChanged = true
                }
                is ArCommand.StrokeMove -> if (tracking && mode == ArMode.DRAW) {
                    holdX = c.x
                    holdY = c.y
                    cur?.let { d ->
                        drawTarget(frame, c.x, c.y)?.let { addSmoothedPoint(d, it[0], it[1], it[2]) }
                    }
                }
                ArCommand.StrokeEnd -> {
                    // The pen is landed on the last raw point before the stroke closes.
                    cur?.let { finishSmoothed(it) }
                    // A stroke that never got a point is dropped.
                    cur?.let { if (!it.has) drafts.remove(it) }
                    cur = null
                    modeChanged = true
                }
                is ArCommand.Stamp -> if (tracking && mode == ArMode.DRAW) {
                    stamp(frame, camera, c.shape, c.size, c.onSurface)
                    modeChanged = true
                }
                ArCommand.UndoStroke -> {
                    // Undo removes the newest stroke only; an empty list is left as is.
                    if (drafts.isNotEmpty()) drafts.removeAt(drafts.lastIndex)
                    cur = null
                    modeChanged = true
                }
                ArCommand.ClearDraft -> {
                    drafts.clear()
                    cur = null
                    modeChanged = true
                }
                ArCommand.FinishDraw -> {
                    // Saving needs tracking to create the anchor; the mode still refreshes either
                    // way.
                    if (tracking) finishDraw(session, time)
                    else ctl.emit(ArEvent.Message("AR ще не готовий — повільно поводіть телефоном"))
                    modeChanged = true
                }
                ArCommand.CancelDraw -> {
                    drafts.clear()
                    cur = null
                    mode = ArMode.EXPLORE
                    modeChanged = true
                }
                is ArCommand.Share -> objects.firstOrNull { it.id == c.id }?.let { emitShare(it, c.purpose) }
                is ArCommand.PlaceWindow -> {
                    if (tracking) placeWindow(session, camera, c.spec, c.distance, time)
                    else ctl.emit(ArEvent.Message("AR ще не готовий — повільно поводіть телефоном"))
                }
                is ArCommand.UpdateWindow -> objects.firstOrNull { it.id == c.id }?.let {
                    // The title is recomputed from the new window spec.
                    it.window = c.spec
                    it.title = PlaceTitles.window(c.spec)
                    objVersion++
                }
                is ArCommand.SetPostId -> objects.firstOrNull { it.id == c.id }?.let {
                    it.postId = c.postId
                    it.title = c.title
                    val geo = c.geo
                    val geoAccuracyM = c.geoAccuracyM
                    // Only a more accurate fix replaces the saved position.
                    if (geo != null && geoAccuracyM != null && geoAccuracyM < it.savedAcc) {
                        // Applied only when the new accuracy beats the stored one.
                        it.geo = geo
                        it.savedAcc = geoAccuracyM
                    }
                    // Re-enables a post that had been dismissed.
                    dismissedPosts.remove(c.postId)
                    objVersion++
                }
                is ArCommand.ShowPosts -> setPosts(c)
                ArCommand.SessionResumed -> {
                    // After resuming, old heading and fusion samples no longer line up with the
                    // world, so both restart; lost timers reset so paused anchors get a full grace
                    // period, and the boundary is recentred.
                    fusion.reset()
                    offN = 0
                    lostNotified = false
                    poseN = 0
                    lastGeoEval = -10f
                    for (obj in objects) obj.lostSince = -1f
                    boundSet = false
                }
                is ArCommand.PlaceHere -> {
                    if (tracking) placeHere(session, camera, c.postId, time, c.slot)
                    else ctl.emit(ArEvent.Message("AR ще не готовий — повільно поводіть телефоном"))
                }
                is ArCommand.PinGeo -> {
                    // Every object of that post gets the map position with 3 m accuracy;
                    // auto-refine is off so GPS cannot overwrite it.
                    for (obj in objects.filter { it.postId == c.postId }) {
                        obj.geo = LatLon(c.lat, c.lon)
                        obj.savedAcc = MANUAL_ACCURACY_M
                        obj.manualGeo = true
                        obj.autoRefine = false
                    }
                    geoPosts[c.postId]?.let { geoPosts[c.postId] = it.copyAt(c.lat, c.lon) }
                    // -10 forces updateGeo on the next tracked frame.
                    lastGeoEval = -10f
                }
                ArCommand.ResetGeo -> {
                    // Fusion, last fix and queued fixes are all dropped, so geo position is
                    // rebuilt from new fixes only.
                    fusion.reset()
                    lastFix = null
                    ctl.fixes.clear()
                    lastGeoEval = -10f
                }
                is ArCommand.SetScanQuality -> {
                    scanQuality = c.quality
                    modeChanged = true
                }
            }
        }
        if (modeChanged) pushModeState()
        // The gesture is applied after every command, so a selection change in the same batch
        // takes effect first.
        if (tracking && (zoomAcc != 1f || rotAcc != 0f || panTo != null)) {
            applyTransform(session, frame, zoomAcc, rotAcc, panTo)
        }
    }

    /**
     * scanIssue is published only while scanning; coverage is copied so the UI state never shares
     * the accumulator's array.
     */
    private fun pushModeState() = ctl.update {
        it.copy(
            mode = mode, volumePlaced = volume != null, scanRadius = volR, scanHeight = volH, scanHandheld = scanHandheld, scanSizeTick = scanSizeTick,
            scanPoints = acc.count, scanLocked = scanLocked,
            scanIssue = if (mode == ArMode.SCANNING) acc.issue else null,
            coverage = acc.coverage.toList(), scanPaused = scanPaused, placingTitle = placing?.title, selectedId = selectedId, draftStrokes = drafts.size,
            scanQuality = scanQuality,
        )
    }

    /**
     * PLACING places the pending item, SCAN_SETUP places and locks the volume, SCANNING may
     * relocate it, EXPLORE selects by ray pick; other modes ignore taps.
     */
    private fun onTap(session: Session, frame: Frame, camera: Camera, x: Float, y: Float, r: Float) {
        when (mode) {
            ArMode.PLACING -> placeAt(session, frame, camera, x, y, r)
            ArMode.SCAN_SETUP -> {
                setVolumeAt(session, frame, camera, x, y)
                if (volume != null) scanLocked = true      // постав — фіксуємо позу, далі — сканування
                pushModeState()
            }
            ArMode.SCANNING -> {
                // With 80 or more points the scan is too far along to move the volume, and the tap
                // is ignored.
                if (acc.count < RELOCATE_MAX_POINTS) {
                    setVolumeAt(session, frame, camera, x, y)
                    volume?.let { acc.reset(it, scanQuality.divisor, scanQuality.samples) }
                    ringKey = ""
                    ctl.emit(ArEvent.Message("Зону перенесено — повільно обходьте предмет"))
                    pushModeState()
                }
            }
            ArMode.EXPLORE -> {
                selectedId = pick(x, y)
                // Bumped even when nothing was hit, since selection may have been cleared.
                objVersion++
            }
            else -> {}
        }
    }

    /** Найкраще влучання: горизонтальна площина (в полігоні) > будь-яка площина в полігоні, точка глибини чи точка з нормаллю > інстант. */
    private fun bestHit(frame: Frame, x: Float, y: Float, allowInstant: Boolean): HitResult? {
        // hitTest results come nearest first, so each firstOrNull picks the nearest hit of its
        // class.
        val hits = frame.hitTest(x, y)
        hits.firstOrNull { it.trackable.let { t -> t is Plane && t.type == Plane.Type.HORIZONTAL_UPWARD_FACING && t.isPoseInPolygon(it.hitPose) } }?.let { return it }
        hits.firstOrNull {
            when (val t = it.trackable) {
                is Plane -> t.isPoseInPolygon(it.hitPose)
                is DepthPoint -> true   // точка глибини приймається завжди
                is Point -> t.orientationMode == Point.OrientationMode.ESTIMATED_SURFACE_NORMAL
                else -> false
            }
        }?.let { return it }
        // Instant placement assumes a 1.5 m distance; any exception yields no hit.
        if (allowInstant) return try {
            frame.hitTestInstantPlacement(x, y, 1.5f).firstOrNull()
        } catch (e: Exception) {
            null
        }
        return null
    }

    /** Якір завжди вертикальний: беремо лише позицію влучання без повороту,
     *  щоб нахил площини не передавався об'єкту. */
    private fun uprightAnchor(session: Session, hit: HitResult): Anchor {
        // Instant placement points get hit.createAnchor, keeping the pose ARCore gives them.
        if (hit.trackable is InstantPlacementPoint) return hit.createAnchor()
        val p = hit.hitPose
        return session.createAnchor(Pose.makeTranslation(p.tx(), p.ty(), p.tz()))
    }

    /** Ставить вибраний об'єкт (модель / скан / історичний) у точку дотику, лицем до камери. */
    private fun placeAt(session: Session, frame: Frame, camera: Camera, x: Float, y: Float, r: Float) {
        val item = placing ?: return
        val hit = bestHit(frame, x, y, allowInstant = true)
        if (hit == null) {
            ctl.emit(ArEvent.Message("Поверхню не знайдено — наведіть камеру на підлогу чи стіл"))
            return
        }
        val anchor = uprightAnchor(session, hit)
        val p = anchor.pose
        val cp = camera.pose
        // yaw = atan2(camera − anchor) turns the object's +Z toward the camera.
        val yaw = atan2(cp.tx() - p.tx(), cp.tz() - p.tz())
        // Model scale maps hologram height to catalogue height: height 0.5 m with maxY 2 gives
        // 0.25; maxY is floored at 0.05.
        val obj = when (item) {
            is PlaceItem.Model -> modelObj(
                ObjKind.MODEL, anchor, item.title, item.subtitle, item.holo,
                item.item.height / max(item.holo.maxY, 0.05f), yaw,
            ).apply { modelId = item.item.id; lineColor = item.item.lineColor; anim = item.item.anim }
            is PlaceItem.Scan -> PlacedObj(
                id = nextId++, kind = ObjKind.SCAN, anchor = anchor, title = item.title,
                subtitle = item.subtitle, refId = item.refId, points = GpuPoints(1).apply { setAll(item.gpu) }, lines = null, minX = item.cloud.minX, maxX = item.cloud.maxX,
                minY = item.cloud.minY, maxY = item.cloud.maxY, minZ = item.cloud.minZ,
                maxZ = item.cloud.maxZ, radius = item.cloud.radius,
                pointSize = max(item.cloud.voxel * 1.8f, 0.004f), scale = 1f, yaw = yaw,
            )
            is PlaceItem.Historic -> PlacedObj(
                id = nextId++, kind = ObjKind.HISTORIC, anchor = anchor, title = item.title,
                subtitle = item.subtitle, refId = item.refId,
                points = GpuPoints(1).apply { setAll(item.holo.points) }, lines = GpuLines(item.holo.lines),
                minX = item.holo.minX, maxX = item.holo.maxX, minY = 0f, maxY = item.holo.maxY,
                minZ = item.holo.minZ, maxZ = item.holo.maxZ, radius = item.holo.radius,
                pointSize = 0.007f, scale = 0.35f / max(item.holo.radius, 0.1f), yaw = yaw,
            ).also { it.holoAuto = false }   // не покриваємо спеціальну подачу авто-допасуванням
        }
        // spawnT starts the reveal and the occlusion grace period.
        obj.spawnT = r
        obj.autoRefine = true
        objects.add(obj)
        selectedId = obj.id
        placing = null
        mode = ArMode.EXPLORE
        objVersion++
        pushModeState()
        ctl.emit(ArEvent.Placed(obj.id, obj.kind, obj.title))
        // автозбереження лише для моделей і сканів
        if (obj.kind == ObjKind.MODEL || obj.kind == ObjKind.SCAN) emitShare(obj, SharePurpose.AUTOSAVE)
    }

    // ── сюрприз / перестановка ──────────────────────────────────────────────
    /** Радіус, який об'єкт займає на підлозі, із запасом для анімацій руху. */
    private fun footprint(radius: Float, anim: Anim): Float = radius + when (anim) {
        // Extra radius in metres for animations that travel sideways; callers multiply by scale.
        Anim.FLY -> 0.9f
        Anim.SWIM -> 0.45f
        Anim.FLUTTER -> 0.35f
        Anim.PADDLE -> 0.3f
        else -> 0f
    }

    /** Перешкоди (x, z, радіус) від відстежуваних об'єктів, окрім `except` і міток. */
    private fun obstacles(except: PlacedObj? = null): ArrayList<FloatArray> = ArrayList<FloatArray>(objects.size + 1).apply {
        // Each obstacle uses the drawn position including glide, and radius footprint × scale, at
        // least 0.1 m.
        objects.forEach { o ->
            if (o !== except && o.kind != ObjKind.TAG && o.anchor.trackingState == TrackingState.TRACKING) {
                val bp = o.anchor.pose
                add(floatArrayOf(bp.tx() + o.glideX, bp.tz() + o.glideZ, max(footprint(o.radius, o.anim) * o.scale, 0.1f)))
            }
        }
    }

    /**
     * For each item 18 random spots in the chosen arc and distance band are tried; Spacing.best
     * picks one clear of obstacles or none, and each placed model becomes an obstacle for the
     * next. Models whose anchor fails or that find no room are skipped.
     */
    private fun scatter(session: Session, camera: Camera, c: ArCommand.Scatter, r: Float) {
        if (c.items.isEmpty()) return
        // фронт користувача — горизонталі погляду (площина підлоги)
        val z = camera.displayOrientedPose.zAxis
        val rawFx = -z[0]; val rawFz = -z[2]
        val fl = kotlin.math.hypot(rawFx, rawFz)
        // Horizontal forward; looking straight up or down falls back to -Z.
        val fx = if (fl < 1e-3f) 0f else rawFx / fl; val fz = if (fl < 1e-3f) -1f else rawFz / fl
        val cp = camera.pose
        // Floor clamped to 0.6–2.2 m below the camera: camera at 1.5 with no floorY gives 0.1,
        // inside [-0.7, 0.9].
        val floor = (floorY ?: (cp.ty() - 1.4f)).coerceIn(cp.ty() - 2.2f, cp.ty() - 0.6f)
        val rnd = Random(System.nanoTime())
        // The user counts as an obstacle of 0.45 m radius.
        val base = obstacles().apply { add(floatArrayOf(cp.tx(), cp.tz(), 0.45f)) }  // + сам користувач
        // span is the arc width in radians centred on forward (2.4 means ±1.2 rad, AROUND is a
        // full turn); near and far bound the distance.
        val (span, near, far) = when (c.where) {
            SurpriseWhere.FRONT -> Triple(2.4f, 1.3f, 2.9f)
            SurpriseWhere.AROUND -> Triple(6.2831855f, 1.4f, 3.3f)   // «навколо»
            SurpriseWhere.AIR -> Triple(1.8f, 1.1f, 2.5f)
        }
        val placed = ArrayList<PlacedObj>(c.items.size)
        for (agg in c.items) {
            // Scale clamped to 0.02–30.
            val scale = (agg.item.height / max(agg.holo.maxY, 0.05f) * c.sizeK).coerceIn(0.02f, 30f)
            val foot = max(footprint(agg.holo.radius, agg.item.anim) * scale, 0.1f)
            val cands = ArrayList<FloatArray>(18)
            for (i in 0 until 18) {
                val a = (rnd.nextFloat() - 0.5f) * span
                // Distance includes the model's own footprint, so large models stand farther out.
                val dist = near + rnd.nextFloat() * (far - near) + foot
                val cs = cos(a); val sn = sin(a)
                // Forward rotated by a around the vertical axis.
                val dx = fx * cs + fz * sn; val dz = -fx * sn + fz * cs
                cands.add(floatArrayOf(cp.tx() + dx * dist, cp.tz() + dz * dist))
            }
            // немає вільного місця — пропускаємо
            val spot = Spacing.best(cands, foot, base) ?: continue
            // AIR height is random from 0.35 m below to 0.40 m above the eye.
            val y = if (c.where == SurpriseWhere.AIR) cp.ty() - 0.35f + rnd.nextFloat() * 0.75f else floor
            val anchor = try {
                session.createAnchor(Pose.makeTranslation(spot[0], y, spot[1]))
            } catch (e: Exception) {
                continue
            }
            val yaw = atan2(cp.tx() - spot[0], cp.tz() - spot[1])
            val p = modelObj(ObjKind.MODEL, anchor, agg.title, agg.subtitle, agg.holo, scale, yaw)
            p.modelId = agg.item.id
            p.lineColor = agg.item.lineColor
            p.anim = agg.item.anim
            // каскад: кожен з'являється на 0.25 с пізніше за попередній
            p.spawnT = r + placed.size * 0.25f
            // Auto-refine lets updateGeo improve their geo position later.
            p.autoRefine = true
            objects.add(p)
            // The new spot is added as an obstacle for the remaining items.
            placed.add(p); base.add(floatArrayOf(spot[0], spot[1], foot))
        }
        if (placed.isEmpty()) return
        objVersion++
        ctl.emit(ArEvent.Message("🎲 ${placed.joinToString { it.title }}. Торкніться будь-якого, щоб змінити"))
        ctl.emit(ArEvent.Scattered(placed.map { it.id }))
        // автозбереження нових об'єктів
        placed.forEach { emitShare(it, SharePurpose.AUTOSAVE) }
    }

    /**
     * editedAt 0 means no pending edit; after the delay only editable posts emit EDIT, others just
     * clear the timer.
     */
    private fun saveEdits(r: Float) {
        objects.forEach { o ->
            if (o.editedAt > 0f && r - o.editedAt >= EDIT_SAVE_DELAY_S) {
                o.editedAt = 0f
                if (o.editable && o.postId != null) emitShare(o, SharePurpose.EDIT)
            }
        }
    }

    /**
     * Anchored dist metres ahead horizontally and 5 cm above the eye, facing the user; autosaved
     * and published at once.
     */
    private fun placeWindow(session: Session, camera: Camera, spec: WindowSpec, dist: Float, r: Float) {
        val z = camera.displayOrientedPose.zAxis
        val rfx = -z[0]; val rfz = -z[2]
        val fl = kotlin.math.hypot(rfx, rfz)
        val fx = if (fl < 1e-3f) 0f else rfx / fl; val fz = if (fl < 1e-3f) -1f else rfz / fl
        val cp = camera.pose
        val anchor = session.createAnchor(
            Pose.makeTranslation(cp.tx() + fx * dist, cp.ty() + 0.05f, cp.tz() + fz * dist),
        )
        // вікно повернуте лицем до користувача
        val p = windowObj(anchor, spec, scale = 1f, rotY = atan2(-fx, -fz))
        p.autoRefine = true
        p.spawnT = r
        objects.add(p)
        selectedId = p.id
        mode = ArMode.EXPLORE
        objVersion++
        pushModeState()
        ctl.emit(ArEvent.Placed(p.id, p.kind, p.title))
        emitShare(p, SharePurpose.AUTOSAVE)
        emitShare(p, SharePurpose.PUBLISH)
    }

    /**
     * Bounds are centred on the anchor: ±w/2, ±h/2 and ±5 cm deep; radius is half the width, at
     * least 0.1 m, for picking and spacing.
     */
    private fun windowObj(anchor: Anchor, spec: WindowSpec, scale: Float, rotY: Float): PlacedObj {
        val hw = spec.w / 2f; val hh = spec.h / 2f
        return PlacedObj(
            id = nextId++, kind = ObjKind.WINDOW, anchor = anchor, title = PlaceTitles.window(spec), subtitle = "🪟 ${spec.style.title}",
            refId = null, points = null, lines = null, minX = -hw, maxX = hw,
            minY = -hh, maxY = hh, minZ = -0.05f, maxZ = 0.05f, radius = max(hw, 0.1f),
            pointSize = 0f, scale = scale, yaw = rotY,
        ).apply { window = spec; lineColor = spec.color }
    }

    private fun setVolumeAt(session: Session, frame: Frame, camera: Camera, x: Float, y: Float, quiet: Boolean = false) {
        if (scanHandheld) {
            handheldVolume(frame, camera, x, y, quiet)
            // A deliberate reposition republishes UI state.
            if (!quiet) pushModeState()
            return
        }
        // Handheld mode bypasses surface hits entirely, handled above.
        val hit = surfaceHit(frame, x, y)
        if (hit == null) {
            if (!quiet) ctl.emit(ArEvent.Message("Не видно ні предмета, ні підлоги — поводіть телефоном або торкніться самого предмета"))
            return
        }
        // A floor hit → the floor is the volume's base.
        // Any other surface: the volume is shifted behind it along the view direction.
        val p = hit.hitPose
        val plane = hit.trackable as? Plane
        // A floor hit makes the floor the volume's base.
        val onFloor = plane is Plane && plane.type == Plane.Type.HORIZONTAL_UPWARD_FACING
        if (onFloor) {
            volume = ScanVolume(p.tx(), p.ty(), p.tz(), volR, volH, true)
        } else {
            // Off-floor hits are pushed behind the surface, then a supporting plane under that
            // point is looked for.
            val back = behindSurface(p.tx(), p.tz(), camera)
            val support = supportY(session, back[0], back[1], p.ty())
            // Rest the volume on a supporting plane only when it lies no more than 90% of the
            // volume height below the tapped point; otherwise centre the volume on the tap height.
            val onSupport = support != null && (p.ty() - support) <= volH * 0.9f
            // Tap at 0.9 with a table at 0.75 and volH 0.8: 0.15 ≤ 0.72 so the base is 0.75; with
            // only a plane at 0, 0.9 > 0.72 so the base is 0.9 − 0.4 = 0.5.
            val baseY = if (support != null && onSupport) support else p.ty() - volH * 0.5f
            volume = ScanVolume(back[0], baseY, back[1], volR, volH, onSupport)
        }
        // The ring fingerprint is cleared so drawVolume redraws the coverage ring at the new spot.
        ringKey = ""
        if (!quiet) pushModeState()
    }

    /** Re-seats the scan volume on the surface under the view centre when it is 0.15–4 m away.
     *  With [force] and no such surface, places it 0.7 m along the centre ray. */
    private fun autoTarget(session: Session, frame: Frame, camera: Camera, force: Boolean = false) {
        if (scanHandheld) {
            handheldVolume(frame, camera, quiet = true)
            return
        }
        val cx = viewW / 2f; val cy = viewH / 2f
        val hit = surfaceHit(frame, cx, cy)
        // Only surfaces 0.15–4 m away re-seat the volume.
        if (hit != null && hit.distance in 0.15f..4f) {
            val before = volume
            setVolumeAt(session, frame, camera, cx, cy, quiet = true)
            // Keep the previous volume when the new one moved less than 5 cm.
            val v = volume
            if (before != null && v != null &&
                Math.hypot((v.x - before.x).toDouble(), (v.z - before.z).toDouble()).toFloat() < 0.05f &&
                abs(v.y - before.y) < 0.05f
            ) volume = before
            // State is pushed only when the first volume appears; later re-seats are silent.
            if (before == null && volume != null) pushModeState()
            return
        }
        if (!force) return
        val r = screenRay(cx, cy)
        val d = 0.70f
        // Centred on a point 0.7 m along the centre ray.
        volume = ScanVolume(camX + r[0] * d, camY + r[1] * d - volH * 0.5f, camZ + r[2] * d, volR, volH)
        ringKey = ""
    }

    /** Shifts an XZ point by half the volume radius along the camera's horizontal view
     *  direction, away from the camera. */
    private fun behindSurface(x: Float, z: Float, camera: Camera): FloatArray {
        // With volR 0.35 the point moves 0.175 m; looking straight down leaves it unchanged.
        val za = camera.displayOrientedPose.zAxis
        var bx = -za[0]; var bz = -za[2]
        val l = hypot(bx.toDouble(), bz.toDouble()).toFloat()
        if (l < 1e-3f) return floatArrayOf(x, z)
        bx /= l; bz /= l
        return floatArrayOf(x + bx * volR * 0.5f, z + bz * volR * 0.5f)
    }

    /** Places the handheld scan volume at the first seen surface 0.12–1.5 m away along the ray
     *  through [x],[y] (the view centre by default), or 0.45 m along that ray if none is found. */
    private fun handheldVolume(frame: Frame, camera: Camera, x: Float = viewW / 2f, y: Float = viewH / 2f, quiet: Boolean = false) {
        // Hits 0.12–1.5 m away count: depth and feature points always, planes only when not
        // upward-facing and the hit lies inside them.
        val hit = frame.hitTest(x, y).firstOrNull { h ->
            val d = h.distance
            d in 0.12f..1.5f && when (val t = h.trackable) {
                // Depth and feature points count; planes only if not floor-like and the hit is inside them.
                is DepthPoint -> true
                is Point -> true
                is Plane -> t.type != Plane.Type.HORIZONTAL_UPWARD_FACING && t.isPoseInPolygon(h.hitPose)
                else -> false
            }
        }
        val px: Float; val py: Float; val pz: Float
        if (hit != null) { val p = hit.hitPose; px = p.tx(); py = p.ty(); pz = p.tz() }
        else {
            val ray = screenRay(x, y); val reach = HANDHELD_DIST_M
            px = camX + ray[0] * reach; py = camY + ray[1] * reach; pz = camZ + ray[2] * reach
        }
        // Hang slightly behind the surface (see setVolumeAt).
        val back = behindSurface(px, pz, camera)
        // The volume is centred vertically on the hit point.
        volume = ScanVolume(back[0], py - volH * 0.5f, back[1], volR, volH)
        ringKey = ""
        if (hit == null && !quiet) ctl.emit(ArEvent.Message("Тримайте предмет у центрі кадру на відстані витягнутої руки — або торкніться його на екрані"))
    }

    /** Height of the highest tracked upward-facing plane under (x, z) lying more than 2 cm below [y]. */
    private fun supportY(session: Session, x: Float, z: Float, y: Float): Float? {
        // The plane height is its centre y; containment is tested at that height.
        var best: Float? = null
        for (pl in session.getAllTrackables(Plane::class.java)) {
            if (pl.trackingState == TrackingState.TRACKING && pl.subsumedBy == null &&
                pl.type == Plane.Type.HORIZONTAL_UPWARD_FACING
            ) {
                val py = pl.centerPose.ty()
                if (py >= y - 0.02f) continue
                if (pl.isPoseInPolygon(Pose.makeTranslation(x, py, z)) && (best == null || py > best)) {
                    best = py
                }
            }
        }
        return best
    }

    private fun captureSnapshot(frame: Frame, forModel: Boolean) {
        val img: Image? = try {
            frame.acquireCameraImage()
        } catch (e: Exception) {
            null
        }
        if (img == null) {
            ctl.emit(ArEvent.Message("Камера ще не готова — спробуйте ще раз"))
            return
        }
        // use closes the camera image once copied.
        val snap = img.use { YuvSnapshot.copy(it) }
        // Maps view pixels to image pixels so screen positions can be found in the snapshot; a
        // portrait fallback is used when ARCore gives no mapping.
        val aff = Affine.from(frame, Coordinates2d.VIEW, Coordinates2d.IMAGE_PIXELS, viewW, viewH)
            ?: Affine.portraitFallback(viewW, viewH, snap.w, snap.h)
        ctl.emit(
            if (forModel) ArEvent.PhotoFrame(snap, aff, viewW, viewH)
            else ArEvent.Snapshot(snap, aff, viewW, viewH)
        )
    }

    private fun addTags(session: Session, frame: Frame, tags: List<TagSpec>, time: Float) {
        var added = 0
        for (t in tags) {
            // Tags that hit nothing are skipped.
            val hit = bestHit(frame, t.viewX, t.viewY, true) ?: continue
            val anchor = uprightAnchor(session, hit)
            // A 10 cm box with no geometry, used only for picking and markers.
            val obj = PlacedObj(
                nextId++, ObjKind.TAG, anchor, t.title, t.subtitle, null, null, null,
                -0.05f, 0.05f, 0f, 0.05f, -0.05f, 0.05f, 0.05f, 0f, 1f, 0f
            )
            obj.spawnT = time
            objects.add(obj)
            added++
        }
        // Keep at most 14 tags; the oldest are removed first.
        val tagObjs = objects.filter { it.kind == ObjKind.TAG }
        // objects keeps insertion order, so take removes the oldest tags.
        if (tagObjs.size > 14) {
            for (o in tagObjs.take(tagObjs.size - 14)) removeObj(o.id)
        }
        // The hint appears only if every tag failed.
        if (added == 0 && tags.isNotEmpty()) {
            ctl.emit(ArEvent.Message("Не вдалося прив'язати мітки — поводіть телефоном, щоб AR знайшов поверхні"))
        }
        objVersion++
    }

    /**
     * Detaches, removes, frees GPU buffers and clears the selection if it pointed at the object.
     */
    private fun removeObj(id: Long) {
        val o = objects.firstOrNull { it.id == id } ?: return
        runCatching { o.anchor.detach() }
        objects.remove(o)
        freeGpu(o)
        if (selectedId == id) selectedId = null
        objVersion++
    }

    /** Deletes the object's GPU buffers of the current GL generation unless another object shares them. */
    private fun freeGpu(o: PlacedObj) {
        // Buffers from an older gen belonged to a destroyed context and their ids are left alone;
        // a buffer instance still held by another object also survives.
        val p = o.points
        if (p != null && p.vbo != 0 && p.gen == gen && objects.none { it.points === p }) {
            GLES20.glDeleteBuffers(1, intArrayOf(p.vbo), 0)
            p.vbo = 0
            p.gen = -1
        }
        val l = o.lines
        if (l != null && l.vbo != 0 && l.gen == gen && objects.none { it.lines === l }) {
            GLES20.glDeleteBuffers(1, intArrayOf(l.vbo), 0)
            l.vbo = 0
            l.gen = -1
        }
    }

    private fun applyTransform(session: Session, frame: Frame, zoom: Float, rotDeg: Float, panTo: FloatArray?) {
        // Only the selected, editable, non-tag object reacts.
        val o = objects.firstOrNull {
            it.id == selectedId && it.kind != ObjKind.TAG && it.editable
        } ?: return
        // Scale clamped to 0.02–60.
        o.scale = (o.scale * zoom).coerceIn(0.02f, 60f)
        o.yaw = o.yaw - Math.toRadians(rotDeg.toDouble()).toFloat()
        // Starts the EDIT save timer for posts.
        if (o.postId != null) o.editedAt = lastT
        // A gesture without zoom or rotation moves the object to the hit under the finger.
        val pureDrag = abs(zoom - 1f) < 0.01f && abs(rotDeg) < 0.5f
        // A pure drag re-anchors at the surface under the finger; with no hit the drag is ignored.
        if (panTo != null && pureDrag) {
            val hit = bestHit(frame, panTo[0], panTo[1], false) ?: return
            val p = hit.hitPose
            runCatching { o.anchor.detach() }
            o.anchor = session.createAnchor(Pose.makeTranslation(p.tx(), p.ty(), p.tz()))
            o.glideX = 0f
            o.glideZ = 0f
            o.nudgeX = 0f
            o.nudgeZ = 0f
            // pinned stops updateGeo from gliding it back to its GPS position.
            o.pinned = true
        }
    }

    /**
     * Detaches every anchor, frees buffers and resets mode, drawing, geo and post state to a fresh
     * session.
     */
    private fun resetScene() {
        val gone = objects.toList()
        for (o in objects) runCatching { o.anchor.detach() }
        for (p in portals) runCatching { p.anchor.detach() }
        portals.clear()
        objects.clear()
        for (o in gone) freeGpu(o)
        mode = ArMode.EXPLORE
        volume = null
        scanHandheld = false
        acc.clear()
        placing = null
        selectedId = null
        offN = 0
        drafts.clear()
        cur = null
        fusion.reset()
        poseN = 0
        geoPosts.clear()
        dismissedPosts.clear()
        pendingScatter = null
        nearPosts = emptyMap()
        navHud = null
        floorY = null
        autoSlot = 0
        autoHereNotified = false
        objVersion++
    }

    private fun modelMatrix(o: PlacedObj, out: FloatArray) {
        // Falls back to the stored position when the anchor gives none.
        if (!anchorPos(o, posTmp)) { posTmp[0] = o.px; posTmp[1] = o.py; posTmp[2] = o.pz }
        Matrix.setIdentityM(out, 0)
        Matrix.translateM(out, 0, posTmp[0] + o.glideX, posTmp[1], posTmp[2] + o.glideZ)
        Matrix.rotateM(out, 0, Math.toDegrees(o.yaw.toDouble()).toFloat(), 0f, 1f, 0f)
        if (o.anim == Anim.NONE) {
            Matrix.scaleM(out, 0, o.scale, o.scale, o.scale); return
        }
        // Phase offset id % 7 × 1.37 s keeps neighbours from animating in lockstep.
        val t = lastT + (o.id % 7) * 1.37f
        val s = o.scale
        var ox = 0f; var oy = 0f; var oz = 0f; var yaw = 0f
        var sx = 1f; var sy = 1f; var sz = 1f
        when (o.anim) {
            // JUMP arc 4·ph·(1 − ph) peaks at ph 0.5 at 0.16 × scale; the object squashes 10 %
            // near take-off and landing.
            Anim.JUMP -> { val ph = (t * 1.3f) % 1f
                oy = s * 0.16f * 4f * ph * (1f - ph)
                val sq = if (ph < 0.1f || ph > 0.92f) 0.1f else 0f
                sy = 1f - sq; sx = 1f + sq * 0.5f; sz = sx }
            Anim.HOVER -> { oy = s * 0.04f * sin(t * 1.6f) }
            Anim.SPIN -> { yaw = t * 0.6f }
            // FLUTTER's yaw follows the path's derivative, so it faces its direction of travel; sx
            // flaps fast.
            Anim.FLUTTER -> { val a = t * 0.55f
                ox = s * 0.35f * sin(a); oz = s * 0.25f * sin(a * 1.3f + 1f)
                oy = s * (0.12f + 0.08f * sin(t * 2.1f))
                yaw = atan2(cos(a) * 0.35f, cos(a * 1.3f + 1f) * 0.325f)
                sx = 0.35f + 0.65f * kotlin.math.abs(cos(t * 11f)) }
            // SWIM circles at radius 0.45 × scale with a quick tail wiggle in yaw.
            Anim.SWIM -> { val a = t * 0.7f
                ox = s * 0.45f * cos(a); oz = s * 0.45f * sin(a)
                oy = s * 0.04f * sin(t * 2f)
                yaw = -a + 0.15f * sin(t * 9f) }
            Anim.UFO -> { oy = s * 0.06f * sin(t * 1.3f); yaw = t * 1.2f }
            Anim.SWARM -> { yaw = t * 0.25f; oy = s * 0.05f * sin(t * 0.8f) }
            // FLY circles at radius 0.9 × scale, hovering 0.35 × scale up, with sx flapping.
            Anim.FLY -> { val a = t * 0.45f
                ox = s * 0.9f * cos(a); oz = s * 0.9f * sin(a)
                oy = s * (0.35f + 0.1f * sin(t * 0.9f))
                yaw = -a
                sx = 0.7f + 0.3f * kotlin.math.abs(sin(t * 7f)) }
            Anim.PADDLE -> { val a = t * 0.35f
                ox = s * 0.3f * cos(a); oz = s * 0.3f * sin(a)
                oy = s * 0.012f * sin(t * 3f); yaw = -a }
            Anim.PULSE -> { oy = s * 0.08f * sin(t * 0.6f)
                val k = 1f + 0.12f * sin(t * 2.4f)
                sy = k; sx = 1f - 0.08f * sin(t * 2.4f); sz = sx }
            Anim.BREATHE -> { val k = 1f + 0.03f * sin(t * 2f)
                sy = k; sx = 1f - 0.015f * sin(t * 2f); sz = sx }
            Anim.NONE -> {}
        }
        // Offsets apply after the base yaw, so they are in the object's turned frame and already
        // scaled by s; the final scale comes last.
        Matrix.translateM(out, 0, ox, oy, oz)
        if (yaw != 0f) Matrix.rotateM(out, 0, Math.toDegrees(yaw.toDouble()).toFloat(), 0f, 1f, 0f)
        Matrix.scaleM(out, 0, s * sx, s * sy, s * sz)
    }

    // Ray cast (page coords) -> nearest placed object in front of camera.
    private fun pick(x: Float, y: Float): Long? {
        // Builds a world ray through the tap from near to far planes; returns the nearest hit
        // object id or null.
        val nx = 2f * x / viewW - 1f; val ny = 1f - 2f * y / viewH
        val nearH = FloatArray(4); val farH = FloatArray(4)
        Matrix.multiplyMV(nearH, 0, invVp, 0, floatArrayOf(nx, ny, -1f, 1f), 0)
        Matrix.multiplyMV(farH, 0, invVp, 0, floatArrayOf(nx, ny, 1f, 1f), 0)
        val ox = nearH[0] / nearH[3]; val oy = nearH[1] / nearH[3]; val oz = nearH[2] / nearH[3]
        var dx = farH[0] / farH[3] - ox; var dy = farH[1] / farH[3] - oy; var dz = farH[2] / farH[3] - oz
        val dl = sqrt(dx * dx + dy * dy + dz * dz); dx /= dl; dy /= dl; dz /= dl

        var best: Long? = null; var bestT = Float.MAX_VALUE
        val roN = FloatArray(4); val rdN = FloatArray(4)
        for (o in objects) {
            // Untracked and mostly hidden objects cannot be picked.
            if (o.anchor.trackingState != TrackingState.TRACKING || o.hideK > 0.5f) continue
            if (o.kind == ObjKind.TAG) { // tags are hit by tap proximity
                val p = o.anchor.pose
                if (project(p.tx(), p.ty(), p.tz())) {
                    // Within 70 px of the tap; among candidates the one nearest the ray origin in
                    // 3D wins.
                    val d = Math.hypot((projX - x).toDouble(), (projY - y).toDouble()).toFloat()
                    if (d < 70f) { val t = Math.hypot(Math.hypot((p.tx() - ox).toDouble(),
                        (p.ty() - oy).toDouble()), (p.tz() - oz).toDouble()).toFloat()
                        if (t < bestT) { bestT = t; best = o.id } }
                }
                continue
            }
            // The ray is moved into object space so the box test runs against the local bounds.
            modelMatrix(o, model2)
            if (!Matrix.invertM(invModel, 0, model2, 0)) continue
            Matrix.multiplyMV(roN, 0, invModel, 0, floatArrayOf(ox, oy, oz, 1f), 0)
            Matrix.multiplyMV(rdN, 0, invModel, 0, floatArrayOf(dx, dy, dz, 0f), 0)
            // Boxes are padded by 10 % of their size plus 2 cm each side: 1 m wide gets 0.12 m.
            val px = (o.maxX - o.minX) * 0.1f + 0.02f
            val py = (o.maxY - o.minY) * 0.1f + 0.02f
            val pz = (o.maxZ - o.minZ) * 0.1f + 0.02f
            val t = rayAabb(roN, rdN,
                o.minX - px, o.minY - py, o.minZ - pz,
                o.maxX + px, o.maxY + py, o.maxZ + pz)
            if (t != null && t < bestT) { bestT = t; best = o.id }
        }
        return best
    }

    /**
     * Slab test: a parallel axis outside its slab misses; returns the entry parameter, 0 when the
     * origin is inside, null when the box lies behind.
     */
    private fun rayAabb(o: FloatArray, d: FloatArray,
                        x0: Float, y0: Float, z0: Float,
                        x1: Float, y1: Float, z1: Float): Float? {
        var tmin = -Float.MAX_VALUE; var tmax = Float.MAX_VALUE
        val mn = floatArrayOf(x0, y0, z0); val mx = floatArrayOf(x1, y1, z1)
        for (i in 0 until 3) {
            if (kotlin.math.abs(d[i]) < 1e-8f) {
                if (o[i] < mn[i] || o[i] > mx[i]) return null
            } else {
                var t1 = (mn[i] - o[i]) / d[i]; var t2 = (mx[i] - o[i]) / d[i]
                if (t1 > t2) { val tt = t1; t1 = t2; t2 = tt }
                tmin = max(tmin, t1)
                tmax = min(tmax, t2)
                if (tmin > tmax) return null
            }
        }
        if (tmax < 0f) return null
        return max(tmin, 0f)
    }

    private fun drawObject(o: PlacedObj, time: Float, dt: Float, ppu: Float) {
        // Untracked objects draw only in dark mode with a stored position.
        if (o.anchor.trackingState != TrackingState.TRACKING && !(darkMode && o.hasPos)) return

        // hideK eases toward the hide target at 4 per second; at dt 1/30 about 13 % of the gap per
        // frame.
        o.hideK += ((if (o.hideTarget) 1f else 0f) - o.hideK) * min(1f, dt * 4f)
        val vis = 1f - o.hideK
        if (vis < 0.03f) return

        val strokes = o.strokeSets
        if (strokes != null) {
            // brush-stroke object
            modelMatrix(o, model)
            // Strokes fade in over 1.2 s from 5 % opacity.
            val fadeIn = ((time - o.spawnT) / 1.2f).coerceIn(0.05f, 1f)
            for (st in strokes) {
                drawBrush(st.gpu, st.width, st.brush, model, time, ppu,
                    o.scale, fadeIn * vis, occ.enabled)
            }
            drawSelection(o, time)
            return
        }
        // Windows draw only their equaliser and selection ring here.
        if (o.window != null) {
            if (o.id == ctl.eqObjectId) drawEq(o, time, ppu)
            drawSelection(o, time)
            return
        }
        val pts = o.points ?: return

        modelMatrix(o, model)
        // Spawn reveal runs over 2.4 s.
        val tAuto = ((time - o.spawnT) / 2.4f).coerceIn(0f, 1f)
        // Timeline progress can only hold the reveal back, never push past it.
        val progress = if (o.timelineProgress >= 0f) min(o.timelineProgress, tAuto) else tAuto

        // Auto scans drop the hologram look once revealed.
        if (o.holoAuto && o.kind == ObjKind.SCAN && tAuto >= 1f) o.holoTarget = 0f
        // Hologram amount eases at 2.5 per second.
        o.holo += (o.holoTarget - o.holo) * min(1f, dt * 2.5f)

        val opacity = o.timelineOpacity * vis
        style.holo = o.holo
        style.progress = progress
        style.opacity = opacity
        style.worldSize = o.pointSize
        style.scanGlow = if (o.kind == ObjKind.HISTORIC) 1f else o.holo
        style.minY = o.minY; style.maxY = o.maxY
        // Strong hologram draws additively; otherwise opaque.
        style.additive = o.holo > 0.5f
        style.occlude = occ.enabled

        pointR.draw(pts, model, view, proj, style, time, ppu, o.scale, gen)
        // Reset so later draws do not inherit occlusion.
        style.occlude = false

        // line overlay
        o.lines?.let { li ->
            Matrix.multiplyMM(mvp, 0, vp, 0, model, 0)
            // Models and posts use their own line colour; other kinds use a fixed blue.
            if (o.kind == ObjKind.MODEL || o.kind == ObjKind.POST) {
                // models and posts use their own line color
                val c = DrawMath.rgb(o.lineColor)
                lineR.draw(li, mvp, c[0], c[1], c[2],
                    opacity * 0.5f, progress, o.minY, o.maxY, gen, 2f, occ.enabled)
            } else {
                lineR.draw(li, mvp, 0.35f, 0.75f, 1f, opacity * 0.45f,
                    progress, o.minY, o.maxY, gen, 2f, occ.enabled)
            }
        }
        drawSelection(o, time)
    }

    /**
     * Ring at the object's base, 4 mm up, radius 1.15 × radius × scale (at least 0.08 m), alpha
     * pulsing 0.2–0.9.
     */
    private fun drawSelection(o: PlacedObj, time: Float) {
        if (o.id != selectedId) return
        if (!anchorPos(o, posTmp)) return
        val r = max(o.radius * o.scale * 1.15f, 0.08f)
        Matrix.setIdentityM(model2, 0)
        Matrix.translateM(model2, 0, posTmp[0] + o.glideX, posTmp[1] + 0.004f, posTmp[2] + o.glideZ)
        Matrix.scaleM(model2, 0, r, 1f, r)
        Matrix.multiplyMM(mvp, 0, vp, 0, model2, 0)
        val a = 0.55f + 0.35f * sin(time * 4f)
        lineR.drawDynamic(unitCircle, unitCircle.size / 3, mvp,
            0.36f, 0.85f, 1f, a, true, 3f)
    }

    // Render a brush stream at a given (model) matrix, model-scale, opacity.
    private fun drawBrush(gpu: GpuPoints, w: Float, b: Brush, m: FloatArray,
                          time: Float, ppu: Float, scale: Float, fade: Float,
                          occlude: Boolean = false) {
        // Wide faint passes draw first and a narrow strong core last; MARKER is a single opaque
        // pass. additive and occlude are reset at the end.
        style.holo = 0f; style.progress = 1f; style.scanGlow = 0f
        style.minY = 0f; style.maxY = 1f; style.additive = true
        when (b) {
            Brush.NEON, Brush.DASH -> {
                drawBrushPass(fade, occlude, gpu, m, time, ppu, scale, w * 2.6f, 0.22f)
                drawBrushPass(fade, occlude, gpu, m, time, ppu, scale, w, 0.95f)
            }
            Brush.GLOW -> {
                drawBrushPass(fade, occlude, gpu, m, time, ppu, scale, w * 4.5f, 0.2f)
                drawBrushPass(fade, occlude, gpu, m, time, ppu, scale, w * 2.0f, 0.4f)
                drawBrushPass(fade, occlude, gpu, m, time, ppu, scale, w * 0.8f, 1.0f)
            }
            Brush.MARKER -> drawBrushPass(fade, occlude, gpu, m, time, ppu, scale, w * 1.05f, 1.0f, additive = false)
            Brush.DOTS -> {
                drawBrushPass(fade, occlude, gpu, m, time, ppu, scale, w * 2.4f, 0.25f)
                drawBrushPass(fade, occlude, gpu, m, time, ppu, scale, w * 1.2f, 1.0f)
            }
            Brush.SPRAY -> {
                drawBrushPass(fade, occlude, gpu, m, time, ppu, scale, w * 1.2f, 0.12f)
                drawBrushPass(fade, occlude, gpu, m, time, ppu, scale, w * 0.45f, 0.85f)
            }
        }
        style.additive = true
        style.occlude = false
    }

    /**
     * size is a world point size; opacity is multiplied by fade.
     */
    private fun drawBrushPass(fade: Float, occlude: Boolean, gpu: GpuPoints, m: FloatArray, time: Float, ppu: Float, scale: Float, size: Float, opacity: Float, additive: Boolean = true) {
        style.worldSize = size; style.opacity = opacity * fade
        style.additive = additive
        style.occlude = occlude
        pointR.draw(gpu, m, view, proj, style, time, ppu, scale, gen)
    }

    private fun drawDrafts(time: Float, ppu: Float) {
        // Drafts are already in world space.
        for (d in drafts) drawBrush(d.gpu, d.width, d.brush, identity, time, ppu, 1f, 1f)
    }

    /**
     * Bars stand on a circle of radius max(0.55 w, 0.3) × scale around the window, starting at its
     * yaw, 12 cm below its bottom edge.
     */
    private fun drawEq(o: PlacedObj, time: Float, ppu: Float) {
        val lv = ctl.eqLevels ?: return
        val w = o.window ?: return
        if (!anchorPos(o, posTmp)) return
        val px = posTmp[0]; val py = posTmp[1]; val pz = posTmp[2]
        // At most 32 bars; an empty level list draws nothing.
        val bars = lv.size.coerceAtMost(32); if (bars == 0) return
        eqDots.clear()
        val r = max(w.w * 0.55f, 0.3f) * o.scale
        val baseY = py - w.h * 0.5f * o.scale - 0.12f
        for (i in 0 until bars) {
            val a = o.yaw + i.toFloat() / bars * (2f * PI.toFloat())
            val x = o.glideX + px + r * sin(a); val z = o.glideZ + pz + r * cos(a)
            // Height 0.04 + 0.7 × level × scale.
            val hgt = 0.04f + 0.7f * lv[i].coerceIn(0f, 1f) * o.scale
            val c = DrawMath.hsv(i.toFloat() / bars)
            // A dot roughly every 2 cm, 2–40 segments: level 0.5 at scale 1 gives 0.39 m, 19
            // segments, 20 dots.
            val n = (hgt / 0.02f).toInt().coerceIn(2, 40)
            for (k in 0..n) eqDots.add(x, baseY + hgt * k / n, z, c[0], c[1], c[2])
        }
        style.holo = 0f; style.progress = 1f; style.scanGlow = 0f
        style.minY = 0f; style.maxY = 1f; style.additive = true
        // A large faint halo pass, then a small bright pass.
        style.worldSize = 0.05f; style.opacity = 0.25f
        pointR.draw(eqDots, identity, view, proj, style, time, ppu, 1f, gen)
        style.worldSize = 0.022f; style.opacity = 1f
        pointR.draw(eqDots, identity, view, proj, style, time, ppu, 1f, gen)
    }

    // ── touch → ray for anchor placement
    private fun screenRay(x: Float, y: Float): FloatArray {
        // Unit world direction from near to far plane through the pixel.
        val nx = 2f * x / viewW - 1f
        val ny = 1f - 2f * y / viewH
        val n = FloatArray(4); val f = FloatArray(4)
        Matrix.multiplyMV(n, 0, invVp, 0, floatArrayOf(nx, ny, -1f, 1f), 0)
        Matrix.multiplyMV(f, 0, invVp, 0, floatArrayOf(nx, ny, 1f, 1f), 0)
        return DrawMath.normalize(floatArrayOf(
            f[0] / f[3] - n[0] / n[3], f[1] / f[3] - n[1] / n[3], f[2] / f[3] - n[2] / n[3]))
    }

    /** A discovered surface hit for a screen point: a real Plane, a Point with a
     *  true surface normal, or a point in a live Depth map. Returns null if none. */
    private fun surfaceHit(frame: Frame, x: Float, y: Float): HitResult? {
        // The first acceptable hit in hit-test order is returned.
        for (h in frame.hitTest(x, y)) {
            val t = h.trackable
            val ok = when (t) {
                is Plane -> t.isPoseInPolygon(h.hitPose)
                is DepthPoint -> true
                is Point -> t.orientationMode == Point.OrientationMode.ESTIMATED_SURFACE_NORMAL
                else -> false
            }
            if (ok) return h
        }
        return null
    }

    /** Where a draw touch lands: a discovered surface (so the line lies IN the
     *  wall/plane — a Plane, a surface Point, or a depth Point), else hovering in
     *  the air along the ray. */
    private fun drawTarget(frame: Frame, x: Float, y: Float): FloatArray {
        // Surface mode lifts the hit 6 mm along its normal and remembers its distance, clamped
        // 0.2–8 m; without a hit it keeps that distance along the ray.
        val r = screenRay(x, y)
        if (drawTool == DrawTool.SURFACE) {
            val hit = surfaceHit(frame, x, y)
            if (hit != null) {
                val p = hit.hitPose
                val o = p.yAxis      // marker Y = surface normal
                val dx = p.tx() - camX; val dy = p.ty() - camY; val dz = p.tz() - camZ
                surfaceDist = sqrt(dx * dx + dy * dy + dz * dz).coerceIn(0.2f, 8f)
                return floatArrayOf(
                    p.tx() + o[0] * 0.006f, p.ty() + o[1] * 0.006f, p.tz() + o[2] * 0.006f)   // lift off
            }
            return floatArrayOf(camX + r[0] * surfaceDist, camY + r[1] * surfaceDist, camZ + r[2] * surfaceDist)
        }
        return floatArrayOf(camX + r[0] * airDist, camY + r[1] * airDist, camZ + r[2] * airDist)
    }

    /** Add a draw sample through a smoother (baseline anti-shake). */
    private fun addSmoothedPoint(d: Draft, x: Float, y: Float, z: Float) {
        // Smoothing factor = dist / (3 w + 0.01), clamped 0.18–0.85: width 0.012 gives 0.046, so a
        // 1 cm move takes 0.22 of it and a 5 cm move 0.85.
        d.rx = x; d.ry = y; d.rz = z
        if (!d.sHas) {
            d.sHas = true; d.sx = x; d.sy = y; d.sz = z
            addDraftPoint(d, x, y, z); return
        }
        val dx = x - d.sx; val dy = y - d.sy; val dz = z - d.sz
        val dist = sqrt(dx * dx + dy * dy + dz * dz)
        // Adaptive: small moves are smoothed heavily, large moves follow the finger more closely.
        val a = (dist / (d.width * 3f + 0.01f)).coerceIn(0.18f, 0.85f)
        d.sx += dx * a; d.sy += dy * a; d.sz += dz * a
        addDraftPoint(d, d.sx, d.sy, d.sz)
    }

    /** When a segment ends, land the smoothed pen on the last raw finger
     *  position if it lags only slightly behind. */
    private fun finishSmoothed(d: Draft) {
        // Threshold 6 w + 0.02: width 0.012 gives 0.092 m.
        if (!d.sHas) return
        val dx = d.rx - d.sx; val dy = d.ry - d.sy; val dz = d.rz - d.sz
        if (sqrt(dx * dx + dy * dy + dz * dz) < d.width * 6f + 0.02f) addDraftPoint(d, d.rx, d.ry, d.rz)
    }

    /** Append a draft sample to its control points and emitter (sparse). */
    private fun addDraftPoint(d: Draft, x: Float, y: Float, z: Float) {
        // Points closer than 0.2 × width to the last one are dropped (2.4 mm at width 0.012);
        // beyond 9000 control points nothing more is added.
        if (!d.has) {
            d.has = true; d.lx = x; d.ly = y; d.lz = z
            d.ctrl.add(x, y, z); d.emitter.add(x, y, z); return
        }
        val dx = x - d.lx; val dy = y - d.ly; val dz = z - d.lz
        val dist = sqrt(dx * dx + dy * dy + dz * dz)
        // Sparse control points: only record where the hand/finger actually moved.
        val minStep = d.width * 0.2f
        if (dist < minStep) return           // barely moved
        if (d.ctrl.size > 9000) return       // cap on control points per stroke
        d.emitter.add(x, y, z); d.ctrl.add(x, y, z)
        d.lx = x; d.ly = y; d.lz = z
    }

    /** Stamp a shape on a surface (or in the air) just in front of the user. */
    private fun stamp(
        frame: Frame, camera: Camera, shape: List<FloatArray>, size: Float, onSurface: Boolean,
    ) {
        // The shape is laid out in a frame built from the surface normal, or facing the user in
        // the air.
        val zc = camera.displayOrientedPose.zAxis
        val f = DrawMath.normalize(floatArrayOf(-zc[0], -zc[1], -zc[2]))
        val hit = if (onSurface) surfaceHit(frame, viewW / 2f, viewH / 2f) else null
        val o: FloatArray
        val v0: FloatArray
        if (hit != null) {
            val p = hit.hitPose
            v0 = DrawMath.normalize(p.yAxis)                     // surface normal
            o = floatArrayOf(p.tx() + v0[0] * 0.008f, p.ty() + v0[1] * 0.008f, p.tz() + v0[2] * 0.008f)
        } else {
            if (onSurface) ctl.emit(
                ArEvent.Message("Поверхню не знайдено — розміщено перед вами"))
            val d = if (onSurface) surfaceDist else airDist
            o = floatArrayOf(camX + f[0] * d, camY + f[1] * d, camZ + f[2] * d)
            v0 = floatArrayOf(-f[0], -f[1], -f[2])
        }
        // up = world Y minus its projection on the normal; a wall normal (x, 0, z) gives (0, 1,
        // 0).
        var up = floatArrayOf(-v0[0] * v0[1], 1f - v0[1] * v0[1], -v0[2] * v0[1])
        // Near-vertical normals such as floors leave up too short, so the view direction projected
        // onto the surface is used.
        if (sqrt(up[0] * up[0] + up[1] * up[1] + up[2] * up[2]) < 0.2f) {   // normal ≈ vertical
            val d = v0[0] * f[0] + v0[1] * f[1] + v0[2] * f[2]
            up = floatArrayOf(f[0] - v0[0] * d, f[1] - v0[1] * d, f[2] - v0[2] * d)
        }
        val vv = DrawMath.normalize(up)
        // bu = vv × v0 completes the right-handed frame.
        val bu = DrawMath.normalize(DrawMath.cross(vv, v0))
        for (poly in DrawMath.placeShape(shape, size, o, bu, vv)) {
            val d = Draft(drawColor, drawWidth, drawBrush)
            var i = 0
            while (i + 2 < poly.size) { addDraftPoint(d, poly[i], poly[i + 1], poly[i + 2]); i += 3 }
            // Polylines with no points are not kept.
            if (d.has) drafts.add(d)
        }
    }

    // ── object builders ────────────────────────────────────────────────────

    private fun strokeObj(
        kind: ObjKind, anchor: Anchor, title: String, subtitle: String, sets: List<StrokeSetData>,
    ): PlacedObj {
        // Point data has a stride of 6 floats, position first; radius is the largest horizontal
        // distance from the origin.
        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE; var minZ = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE; var maxZ = -Float.MAX_VALUE
        var radius = 0f
        for (s in sets) {
            val d = s.data
            var i = 0
            while (i + 2 < d.size) {
                val x = d[i]; val y = d[i + 1]; val z = d[i + 2]
                minX = min(minX, x); maxX = max(maxX, x)
                minY = min(minY, y); maxY = max(maxY, y)
                minZ = min(minZ, z); maxZ = max(maxZ, z)
                radius = max(radius, sqrt(x * x + z * z))
                i += 6
            }
        }
        // An empty drawing gets a 10 cm cube.
        if (minX > maxX) { minX = -0.05f; maxX = 0.05f; minY = -0.05f; maxY = 0.05f; minZ = -0.05f; maxZ = 0.05f }
        val o = PlacedObj(
            nextId++, kind, anchor, title, subtitle, null, null, null,
            minX, maxX, minY, maxY, minZ, maxZ, radius.coerceAtLeast(0.05f), 0f, 1f, 0f,
        )
        o.strokeSets = sets.map { GpuStroke(it.width, GpuPoints(1).apply { setAll(it.data) }, it.brush) }
        return o
    }

    /**
     * minY is fixed at 0 and holo off.
     */
    private fun modelObj(
        kind: ObjKind, anchor: Anchor, title: String, subtitle: String, h: HoloModel,
        scale: Float, yaw: Float,
    ) = PlacedObj(
        nextId++, kind, anchor, title, subtitle, null,
        GpuPoints(1).apply { setAll(h.points) }, GpuLines(h.lines),
        h.minX, h.maxX, 0f, h.maxY, h.minZ, h.maxZ, h.radius,
        0.009f, scale, yaw,
    ).also { it.holo = 0f; it.holoTarget = 0f; it.holoAuto = false }

    // ── drawing save ───────────────────────────────────────────────────────

    private fun finishDraw(session: Session, time: Float) {
        // Drafts without points are discarded; nothing left just returns to explore.
        val d = drafts.filter { it.has }
        drafts.clear(); cur = null; mode = ArMode.EXPLORE
        if (d.isEmpty()) { pushModeState(); return }
        // Centre everything on the centroid of the control points.
        val ctrls = d.map { it.ctrl.toArray() }
        // Averages every control point: (0, 1, 0) and (2, 1, 0) give (1, 1, 0), becoming (−1, 0,
        // 0) and (1, 0, 0) locally. n is positive since kept drafts have points.
        var sx = 0.0; var sy = 0.0; var sz = 0.0; var n = 0
        for (c in ctrls) { var i = 0; while (i + 2 < c.size) { sx += c[i]; sy += c[i + 1]; sz += c[i + 2]; n++; i += 3 } }
        val cx = (sx / n).toFloat(); val cy = (sy / n).toFloat(); val cz = (sz / n).toFloat()
        val anchor = session.createAnchor(Pose.makeTranslation(cx, cy, cz))
        val shifted = d.mapIndexed { i, dd ->
            val c = ctrls[i]
            var k = 0
            // Arrays from toArray are shifted in place into anchor-local coordinates.
            while (k + 2 < c.size) { c[k] -= cx; c[k + 1] -= cy; c[k + 2] -= cz; k += 3 }
            Stroke(dd.color, dd.width, c, dd.brush)
        }
        // Control points feed both the GPU sets and the drawing record.
        val obj = strokeObj(ObjKind.DRAWING, anchor, "Мій малюнок", "${shifted.size} штрихів", DrawMath.toSets(shifted))
        obj.drawing = ArDrawing(shifted)
        obj.autoRefine = true
        obj.spawnT = time
        objects.add(obj); selectedId = obj.id; objVersion++; pushModeState()
        ctl.emit(ArEvent.Placed(obj.id, obj.kind, obj.title))
        // Autosave first, then publish.
        emitShare(obj, SharePurpose.AUTOSAVE); emitShare(obj)
    }

    // ── sharing: bearing and distance from the camera, the drawing and cloud
    // in world form, and the object's geo position.
    private fun emitShare(o: PlacedObj, purpose: SharePurpose = SharePurpose.PUBLISH) {
        // Sends bearing, distance and height relative to the camera, drawing, cloud, geo yaw and
        // geo position for the object.
        val p = o.anchor.pose
        val dx = p.tx() - camX; val dz = p.tz() - camZ
        val distHoriz = sqrt(dx * dx + dz * dz).toDouble()
        // atan2(dx, −dz) gives 0 straight along −Z and 90° along +X; plus the heading offset it is
        // a compass bearing.
        val worldBearing = atan2(dx.toDouble(), -dz.toDouble())
        val bearingDeg = Math.toDegrees(worldBearing) + headingOffset
        // Wraps into 0–360: −30 → 330.
        val bearing = ((bearingDeg % 360.0) + 360.0) % 360.0

        val offRad = Math.toRadians(headingOffset.toDouble())
        val d = o.drawing
        val worldDrawing = d?.let {
            ArDrawing(it.strokes.map { s ->
                // Bake the object's scale, its yaw and the heading offset into
                // the saved points.
                val sc = s.pts.copyOf().also { a ->
                    for (i in a.indices) a[i] *= o.scale
                }
                // Stroke points are scaled, turned by the object's yaw, then by the heading offset
                // into the geographic frame.
                val yawed = DrawMath.rotateY(sc, -o.yaw)           // object-local → world facing
                Stroke(s.color, s.width * o.scale, DrawMath.rotateY(yawed, offRad.toFloat()), s.brush)
            })
        }

        // Cloud objects publish their decimated points so the shared client
        // renders the same cloud.
        val shaped = (o.kind == ObjKind.SCAN || o.kind == ObjKind.CLOUD)
        // Only scan and cloud objects publish points.
        val cloud = if (!shaped) null else o.points?.let {
            CloudData.fromGpu(it.data, it.count, CloudData.MAX_POINTS, o.pointSize,
                o.cloudSrc ?: "scan", o.anim)
        }

        // The object's yaw in the geographic frame, in degrees (0..360).
        val wyawG = atan2(Math.sin(o.yaw.toDouble()), -cos(o.yaw.toDouble()))
        // atan2(sin y, −cos y) equals π − yaw modulo 2π, matching the π − … form in materialize;
        // yaw 0 gives 180° plus offset.
        val geoYawDeg = Math.toDegrees(wyawG) + headingOffset
        val geoYaw = (((geoYawDeg % 360.0) + 360.0) % 360.0).toFloat()

        // A stored geo position is reused unless the object is pinned without a
        // manual position; otherwise the anchor's world position is converted
        // through the fusion once the heading is ready.
        val geo = if (!o.manualGeo && o.pinned) null else o.geo
        // Manual positions report 3 m; stored ones their saved accuracy; otherwise the fusion
        // accuracy once heading is ready.
        val acc = when {
            geo != null && o.manualGeo -> MANUAL_ACCURACY_M   // placed manually on the map
            geo != null -> o.savedAcc.takeIf { it < Double.MAX_VALUE }
            headingReady -> fusion.accuracyM
            else -> null
        }
        // The stored position wins, else the anchor position converted through the fusion.
        val resolvedGeo = geo ?: if (acc != null) {
            val g = GeoFusion.worldToEnu(p.tx(), p.tz(), headingOffset)
            fusion.toGeo(g[0], g[1])
        } else null
        // Store a freshly computed fix on the object.
        if (geo == null && resolvedGeo != null && acc != null) {
            // Remembered so later shares reuse it.
            o.geo = resolvedGeo; o.savedAcc = acc
        } else if (geo == null && (
                purpose == SharePurpose.UPDATE ||
                purpose == SharePurpose.EDIT)
        ) {
            // An update or edit found no fix: clear the stored one.
            o.geo = null
            o.savedAcc = Double.MAX_VALUE
        }
        // Updating or editing pins the object; auto-refine stays on unless its
        // geo position was set manually.
        if (purpose == SharePurpose.UPDATE || purpose == SharePurpose.EDIT) {
            // Update or edit pins the object; auto-refine stays on unless the position was set
            // manually.
            o.pinned = true
            o.autoRefine = !o.manualGeo
        }
        ctl.emit(
            ArEvent.ShareInfo(
                o.id, o.kind, bearing, distHoriz, p.ty() - camY, worldDrawing,
                o.modelId, o.scale, geoYaw,
                headingReady, purpose, o.window,
                cloud, o.postId,
                resolvedGeo?.lat,
                resolvedGeo?.lon,
                acc?.toFloat(),
                o.manualGeo && geo != null,
            )
        )
    }

    // об'єкт-хмара точок: габарити й радіус беремо з самих точок (x,y,z + 3 значення на точку)
    private fun pointsObj(
        kind: ObjKind, anchor: Anchor, title: String, subtitle: String, gpu: FloatArray,
        pointSize: Float, scale: Float, yaw: Float,
    ): PlacedObj {
        // Stride 6 floats per point; radius is the largest horizontal distance.
        var x0 = Float.MAX_VALUE; var y0 = Float.MAX_VALUE; var z0 = Float.MAX_VALUE
        var x1 = -Float.MAX_VALUE; var y1 = -Float.MAX_VALUE; var z1 = -Float.MAX_VALUE
        var r = 0f
        var i = 0
        while (i + 5 < gpu.size) {
            val x = gpu[i]; val y = gpu[i + 1]; val z = gpu[i + 2]
            x0 = min(x0, x); x1 = max(x1, x)
            y0 = min(y0, y); y1 = max(y1, y)
            z0 = min(z0, z); z1 = max(z1, z)
            r = max(r, sqrt(x * x + z * z))
            i += 6
        }
        // порожня хмара — малий куб за замовчуванням
        if (x0 > x1) { x0 = -0.05f; x1 = 0.05f; y0 = 0f; y1 = 0.1f; z0 = -0.05f; z1 = 0.05f }
        // An empty cloud gets a 10 cm box standing on y = 0.
        val id = nextId++
        val points = GpuPoints(1).apply { setAll(gpu) }
        return PlacedObj(
            id, kind, anchor, title, subtitle, null, points, null,
            x0, x1, y0, y1, z0, z1, max(r, 0.05f), pointSize, scale, yaw,
        ).apply {
            holo = 0f
            holoTarget = 0f
            holoAuto = false
        }
    }

    /**
     * Writes the current slot then advances; poseN counts filled slots.
     */
    private fun recordPose() {
        poseT[poseHead] = android.os.SystemClock.elapsedRealtimeNanos()
        poseX[poseHead] = camX; poseZ[poseHead] = camZ
        poseHead = (poseHead + 1) % POSE_HISTORY
        if (poseN < POSE_HISTORY) poseN++
    }

    /**
     * Picks the stored pose nearest in time to t.
     */
    private fun poseAt(t: Long): FloatArray? {
        if (poseN == 0) return null
        // беремо найближчий знімок у зайнятій частині буфера
        var best = -1; var bestD = Long.MAX_VALUE
        for (k in 0 until poseN) {
            val i = ((poseHead - 1 - k) + POSE_HISTORY) % POSE_HISTORY
            val d = abs(poseT[i] - t)
            if (d < bestD) { bestD = d; best = i }
        }
        // фікс старший за найновіший знімок і далекий від усіх знімків — пропускаємо
        val newest = poseT[((poseHead - 1) + POSE_HISTORY) % POSE_HISTORY]
        // A fix older than the newest pose and more than 0.7 s from every stored pose is rejected;
        // a fix newer than all poses takes the newest.
        if (t < newest && bestD > 700_000_000L) return null
        return floatArrayOf(poseX[best], poseZ[best])
    }

    /**
     * Every fix updates lastFix; only with a ready heading and a matching pose is it fed to the
     * fusion with its age in ms.
     */
    private fun ingestFixes() {
        val now = android.os.SystemClock.elapsedRealtimeNanos()
        while (true) {
            val f = ctl.fixes.poll() ?: return
            lastFix = f
            if (headingReady) {
                val p = poseAt(f.elapsedNanos) ?: continue
                val enu = GeoFusion.worldToEnu(p[0], p[1], headingOffset)
                fusion.add(f, enu[0], enu[1], (now - f.elapsedNanos) / 1_000_000L)
            }
        }
    }

    /**
     * Fixes older than 60 s are ignored.
     */
    private fun freshFix(): LatLon? {
        val f = lastFix ?: return null
        if (android.os.SystemClock.elapsedRealtimeNanos() - f.elapsedNanos > 60_000_000_000L) return null
        return LatLon(f.lat, f.lon)
    }

    // рівень пола під постом, якщо пол відомий і пост «біля пола»
    private fun floorUnder(elev: Float): Float? {
        // Posts 0.9–2.2 m below eye level snap to a floor at least 0.5 m below the camera.
        val fy = floorY ?: return null
        // елев між 2.2 і 0.9 м нижче очей, а пол щонайменше на 0.5 м нижче камери
        if (elev !in -2.2f..-0.9f) return null
        if (!(fy < camY - 0.5f)) return null
        return fy
    }

    /**
     * Fixes older than 20 s or less accurate than ROUGH_ACCURACY_M are ignored.
     */
    private fun roughFix(): GeoFix? {
        val f = lastFix ?: return null
        if (android.os.SystemClock.elapsedRealtimeNanos() - f.elapsedNanos > 20_000_000_000L) return null
        return if (f.accuracyM <= GeoFusion.ROUGH_ACCURACY_M) f else null
    }

    /**
     * The rough radius depends on whether depth is on.
     */
    private fun roughRadius(): Double = if (ctl.depthEnabled) GeoFusion.ROUGH_NEAR_RADIUS_M else GeoFusion.ROUGH_NO_DEPTH_RADIUS_M

    // показуємо все, крім відхилених користувачем
    private fun canShow(sp: PostSpec): Boolean =
        sp.id !in dismissedPosts

    // авторозміщення «тут» — лише для невіртуальних і не відхилених постів
    private fun canAutoHere(sp: PostSpec): Boolean =
        !sp.virtual && sp.id !in dismissedPosts

    // віртуальний пост — лише за точного GPS (≤50 м) і близько (≤40 м)
    private fun canShowVirtual(d: Double, acc: Double?): Boolean =
        acc != null && acc <= 50.0 && d <= VIRTUAL_NEAR_M

    /**
     * elev −1.5 with a known floor snaps to the floor; elev −0.3 gives camY − 0.3.
     */
    private fun postY(elev: Float): Float =
        floorUnder(elev) ?: (camY + elev)

    // Авторозміщення поста у вільну точку перед камерою: перебираємо слоти напрямків
    // і відстаней по колу, пропускаючи ті, де глибина бачить стіну впритул.
    private fun placeHereAuto(session: Session, camera: Camera, sp: PostSpec, time: Float): Boolean {
        // куди повернена камера, у площині пола, XZ
        val t = camera.displayOrientedPose
        // Forward flattened to the floor plane; looking straight down falls back to −Z.
        val za = t.zAxis
        var hx = -za[0]; var hz = -za[2]
        val hl = hypot(hx.toDouble(), hz.toDouble()).toFloat()
        if (hl < 1e-3f) { hx = 0f; hz = -1f } else { hx /= hl; hz /= hl }
        // Windows hang 5 cm above the eye; others sit on the floor or 0.35 m below the eye.
        val y = if (sp.window != null)
            camY + 0.05f // трохи вище очей
        else floorUnder(sp.elev) ?: (camY - 0.35f)
        val dMid = if (sp.window != null) 2.0f else 1.8f
        // Each call tries 9 consecutive slots: 7 angles × 3 rings shared through autoSlot.
        val nSlots = AUTO_ANGLES.size + 2
        for (k in 0 until nSlots) {
            val slot = autoSlot++
            val ang = AUTO_ANGLES[slot % AUTO_ANGLES.size]
            // Rings add 0.6 m each: slot 8 is angle −0.55 on ring 1, 2.4 m for a post.
            val layer = (slot / AUTO_ANGLES.size) % 3
            val dist = dMid + layer * 0.6f
            val cs = cos(ang); val sn = sin(ang)
            val dx = hx * cs + hz * sn
            val dz = -hx * sn + hz * cs
            // Depth is checked 0.3 m below the eye in that direction.
            val free = freeDistance(camX + dx * dist, camY - 0.3f, camZ + dz * dist, )
            if (free != null && free < 0.9f) continue // та сторона — стіна впритул
            // A wall within reach pulls the spot 0.4 m in front of it; a free distance under 0.9 m
            // skips the slot.
            val d = if (free != null && free < dist + 0.3f) free - 0.4f else dist
            // An anchor failure ends the attempt without trying more slots.
            val obj = materialize(session, sp, camX + dx * d, y, camZ + dz * d, time, byGps = true) ?: return false
            obj.autoHere = true
            spreadOut(session, obj)
            return true
        }
        return false
    }

    // Відстань від камери до перешкоди в напрямку точки (за глибиною), у метрах по XZ.
    // null — без глибини, точка за камерою або поза кадром.
    private fun freeDistance(x: Float, y: Float, z: Float): Float? {
        // Returns null without depth, without the mapping, behind the camera or off-screen.
        val d = depth ?: return null
        val map = viewToTex ?: return null
        // Camera-space depth from the view matrix's third row.
        val camDepth = -(view[2] * x + view[6] * y + view[10] * z + view[14])
        if (camDepth < 0.2f) return null
        if (!project(x, y, z) || projX < 0f || projY < 0f || projX >= viewW || projY >= viewH) return null
        val real = d.nearestAround(map.x(projX, projY), map.y(projX, projY)) ?: return null
        // Horizontal distance scaled by real/expected depth: 2 m with camDepth 2 and real 1 gives
        // 1 m.
        return hypot(x - camX, z - camZ) * real / camDepth
    }

    /**
     * Height comes from postY, then neighbours are spread apart.
     */
    private fun placeNear(session: Session, sp: PostSpec, x: Float, z: Float, time: Float) {
        val obj = materialize(session, sp, x, postY(sp.elev), z, time, byGps = true) ?: return
        spreadOut(session, obj)
    }

    // розсуваємо об'єкт від сусідів, якщо він з ними перекривається
    private fun spreadOut(session: Session, o: PlacedObj) {
        // Spacing.nudge returns an offset; a zero offset means no overlap.
        val pose = o.anchor.pose
        val need = kotlin.math.max(footprint(o.radius, o.anim) * o.scale, 0.10f)
        val dn = Spacing.nudge(pose.tx(), pose.tz(), need, obstacles(o))
        if (dn[0] == 0f && dn[1] == 0f) return
        val nx = pose.tx() + dn[0]; val nz = pose.tz() + dn[1]
        // The nudge is accumulated so glideTo keeps applying it.
        if (moveAnchor(session, o, nx, pose.ty(), nz)) { o.nudgeX += dn[0]; o.nudgeZ += dn[1] }
    }

    // Новий якір створюємо до detach старого; false — якщо якір створити не вдалося.
    private fun moveAnchor(session: Session, o: PlacedObj, x: Float, y: Float, z: Float): Boolean {
        // Creating before detaching means a failure leaves the old anchor in place.
        val newA = try {
            session.createAnchor(Pose.makeTranslation(x, y, z))
        } catch (_: Exception) {
            return false
        }
        runCatching { o.anchor.detach() }
        o.anchor = newA
        return true
    }

    /**
     * Null until the fusion can convert the position.
     */
    private fun geoToWorld(g: LatLon): FloatArray? {
        val loc = fusion.toLocal(g) ?: return null
        val w = GeoFusion.enuToWorld(loc[0], loc[1], headingOffset)
        return floatArrayOf(w[0].toFloat(), w[1].toFloat())
    }

    // новий список постів: прибираємо показані нередаговані пости, яких у списку вже нема
    private fun setPosts(cmd: ArCommand.ShowPosts) {
        // Shown posts that are not the user's own and are absent from the new list are removed;
        // the list replaces geoPosts and forces a pass.
        val posts    = cmd.posts
        val idSet    = posts.mapTo(java.util.HashSet(posts.size * 2)) { it.id }
        val toRemove = objects.filter { !it.editable && it.postId != null && it.postId !in idSet }.toList()
        for (o in toRemove) { removeObj(o.id) }
        geoPosts.clear(); posts.forEach { geoPosts[it.id] = it }
        lastGeoEval = -10f
    }

    // Періодичний (≤2 рази/с) прохід по гео-постах: оновлення показаних, розміщення нових,
    // список постів поруч і уточнення гео-позиції власних постів.
    private fun updateGeo(session: Session, camera: Camera, time: Float) {
        // Runs at most twice a second.
        if (time - lastGeoEval < 0.5f) return
        lastGeoEval = time
        val placedBefore = objects.count { it.autoHere }
        // Fusion accuracy is used only once heading is ready.
        val acc = if (headingReady) fusion.accuracyM else null
        val near = HashMap<String, NearPost>(geoPosts.size)
        val camEnu = GeoFusion.worldToEnu(camX, camZ, headingOffset)
        val viewer = freshFix()
        // Rough placement applies only without fusion and after 20 heading samples.
        val rough = if (acc == null && offN > ROUGH_HEADING_FRAMES) roughFix() else null
        var budget = MAX_MATERIALIZE_PER_TICK
        var autoCount = placedBefore
        for (sp in geoPosts.values) {
            val shown = objects.firstOrNull { it.postId == sp.id }
            // Texts and window of shown non-editable posts follow the server copy.
            if (shown != null && !shown.editable) {
                if (shown.subtitle != sp.subtitle || shown.title != sp.title) {
                    shown.title = sp.title
                    shown.subtitle = sp.subtitle
                    objVersion++
                }
                val w = sp.window
                if (w != null && shown.window != w) {
                    shown.window = w
                    objVersion++
                }
            }
            val target = LatLon(sp.lat, sp.lon)
            val loc = if (acc != null) fusion.toLocal(target) else null
            if (loc != null) {
                val de = loc[0] - camEnu[0]
                val dn = loc[1] - camEnu[1]
                // ENU offsets are east and north; atan2(de, dn) gives the compass bearing.
                val d = hypot(de, dn)
                near[sp.id] = NearPost(
                    sp.id, d, Geo.norm(Math.toDegrees(atan2(de, dn))),
                    shown != null && !shown.hideTarget,
                )
                val w = GeoFusion.enuToWorld(loc[0], loc[1], headingOffset)
                val wx = w[0].toFloat()
                val wz = w[1].toFloat()
                if (shown == null) {
                    // Qualifying posts try auto placement; the loop continues whether it succeeded
                    // or not.
                    if (budget > 0 && autoCount < MAX_AUTO_HERE && canAutoHere(sp) &&
                        GeoFusion.placeHereAuto(d, acc, sp.accM?.toDouble(), sp.mine)
                    ) {
                        if (placeHereAuto(session, camera, sp, time)) {
                            budget--
                            autoCount++
                        }
                        continue
                    }
                    if (sp.virtual) {
                        if (budget > 0 && canShow(sp) && canShowVirtual(d, acc)) {
                            placeNear(session, sp, wx, wz, time)
                            budget--
                        }
                    } else if (budget > 0 && canShow(sp)) {
                        // Needs either precise or rough placement permission.
                        if (!GeoFusion.canPlace(d, acc, sp.mine) &&
                            !GeoFusion.canPlaceRough(d, acc, roughRadius())
                        ) continue
                        placeNear(session, sp, wx, wz, time)
                        budget--
                    }
                } else if (!shown.pinned) {
                    // вибраний не рухаємо; авторозміщений — лише за дуже точної зливки
                    if (shown.id != selectedId && (!shown.autoHere || (acc ?: Double.MAX_VALUE) <= 6.0)) {
                        glideTo(session, shown, wx, wz)
                    }
                }
            } else if (viewer != null) {
                // Without fusion, distance and bearing come from the raw fix.
                val dv = Geo.distance(viewer, target)
                near[sp.id] = NearPost(
                    sp.id, dv, Geo.bearing(viewer, target),
                    shown != null && !shown.hideTarget,
                )
                val viewerAcc = lastFix?.accuracyM?.toDouble()
                if (shown == null && budget > 0 && autoCount < MAX_AUTO_HERE && canAutoHere(sp) &&
                    GeoFusion.placeHereAuto(dv, viewerAcc, sp.accM?.toDouble(), sp.mine)
                ) {
                    if (placeHereAuto(session, camera, sp, time)) {
                        budget--
                        autoCount++
                    }
                    continue
                }
                // грубе розміщення: зсув від грубого фіксу до поста відкладаємо від позиції
                // камери в момент цього фіксу
                if (shown == null && rough != null && budget > 0 && canShow(sp) && !sp.virtual) {
                    // Offset from the rough fix to the post is added to the camera position at
                    // that fix's time.
                    val off = GeoFusion.enuOffset(rough.lat, rough.lon, target)
                    if (GeoFusion.canPlaceRough(hypot(off[0], off[1]), rough.accuracyM.toDouble(), roughRadius())) {
                        val cam = poseAt(rough.elapsedNanos) ?: floatArrayOf(camX, camZ)
                        val w = GeoFusion.enuToWorld(off[0], off[1], headingOffset)
                        placeNear(session, sp, cam[0] + w[0].toFloat(), cam[1] + w[1].toFloat(), time)
                        budget--
                    }
                }
            }
        }
        nearPosts = near
        // The message appears once per scene.
        if (autoCount > placedBefore && !autoHereNotified) {
            autoHereNotified = true
            ctl.emit(
                ArEvent.Message(
                    "Дописи поруч уже тут, перед вами 👀 GPS у приміщенні грубий, тож вони стали у вільному місці кімнати"
                )
            )
        }
        // Refinement needs fusion accuracy.
        if (acc == null) return
        // уточнення гео власних постів, коли зливка стала помітно точнішою
        for (o in objects) {
            if (o.autoRefine && o.editable && o.postId != null) {
                // Refines only when acc ≤ 0.6 × savedAcc and improves by at least 3 m: 20 → 10
                // qualifies; 6 → 3.5 does not.
                if (o.id != selectedId &&
                    o.anchor.trackingState == TrackingState.TRACKING &&
                    !(acc > o.savedAcc * 0.6) && !(o.savedAcc - acc < 3.0)
                ) {
                    val p = o.anchor.pose
                    val enu = GeoFusion.worldToEnu(p.tx(), p.tz(), headingOffset)
                    val g = fusion.toGeo(enu[0], enu[1]) ?: continue
                    val old = o.geo
                    // Less than 2 m apart: only the accuracy is updated.
                    if (old != null && Geo.distance(old, g) < 2.0) {
                        o.savedAcc = acc
                        continue
                    }
                    if (old != null && !GeoFusion.plausibleRefine(Geo.distance(old, g), o.savedAcc, acc)) {
                        o.savedAcc = acc
                        continue
                    }
                    emitShare(o, SharePurpose.REFINE)
                }
            }
        }
    }

    /**
     * Moves the anchor to the new target and sets glide to the old offset, so the drawn object
     * starts where it was and drawFrame decays the glide: old x 0, new 2 gives glideX −2.
     */
    private fun glideTo(session: Session, o: PlacedObj, tx: Float, tz: Float) {
        if (o.anchor.trackingState != TrackingState.TRACKING) return
        val wx = o.nudgeX + tx
        val wz = o.nudgeZ + tz
        val p = o.anchor.pose
        val dist = hypot(wx - p.tx(), wz - p.tz())
        // Shifts under 0.8 m or over 80 m are skipped.
        if (dist < 0.8f || dist > 80f) return // надто мале або надто велике зміщення
        val anchor = try {
            session.createAnchor(Pose.makeTranslation(wx, p.ty(), wz))
        } catch (e: Exception) { return }
        o.glideX += p.tx() - wx
        o.glideZ += p.tz() - wz
        runCatching { o.anchor.detach() }
        o.anchor = anchor
    }

    /**
     * Створює об'єкт допису [sp] на новому анкорі у світових координатах [px, py, pz]
     * і додає його до сцени; null — якщо анкор не створено або допис нічого не містить.
     */
    private fun materialize(
        session: Session, sp: PostSpec,
        px: Float, py: Float, pz: Float, time: Float, byGps: Boolean,
    ): PlacedObj? {
        // Window beats cloud, cloud beats strokes, strokes beat a model; a post with none detaches
        // its anchor and returns null.
        val anchor = try {
            session.createAnchor(Pose.makeTranslation(px, py, pz))
        } catch (_: Exception) { return null }
        val cgY = Math.toRadians(headingOffset.toDouble()).toFloat() // поправка курсу
        // Model yaw π − radians(modelYawDeg − headingOffset); modelYawDeg equal to the offset
        // gives π.
        val mYaw = (PI - Math.toRadians((sp.modelYawDeg - headingOffset).toDouble())).toFloat() // поворот у світі
        val win = sp.window
        val cloud = sp.cloud
        val ss = sp.sets
        val model = sp.model
        val obj = when {
            win != null -> windowObj(anchor, win, sp.modelScale, mYaw)
            cloud != null ->
                pointsObj(ObjKind.CLOUD, anchor, sp.title, sp.subtitle, cloud.toGpu(), cloud.pointSize, sp.modelScale, mYaw)
                    .also { o -> o.cloudSrc = cloud.src; o.anim = cloud.anim }
            ss != null -> {
                // Stroke data, stride 6, is turned by the heading offset into world orientation.
                val raw = ss.map { StrokeSetData(it.width, DrawMath.rotateY(it.data, -cgY, 6), it.brush) }
                strokeObj(if (sp.mine) ObjKind.DRAWING else ObjKind.POST, anchor, sp.title, sp.subtitle, raw)
                    .also { it.drawing = sp.drawing?.let { d -> ArDrawing(d.strokes.map { s -> Stroke(s.color, s.width, DrawMath.rotateY(s.pts, -cgY), s.brush) }) } }
            }
            model != null ->
                modelObj(if (sp.mine) ObjKind.MODEL else ObjKind.POST, anchor, sp.title, sp.subtitle,
                    model, sp.modelScale, mYaw).also { it.lineColor = sp.lineColor; it.anim = sp.anim; it.modelId = sp.modelId }
            else -> { runCatching { anchor.detach() }; return null }
        }
        obj.apply {
            this.title = sp.title; this.subtitle = sp.subtitle; postId = sp.id
            editable = sp.mine; spawnT = time
            geo = LatLon(sp.lat, sp.lon)
            // GPS-placed posts stay unpinned so updateGeo may glide them.
            pinned = !byGps; autoRefine = false
            manualGeo = sp.manual
        }
        objects.add(obj); objVersion++
        return obj
    }

    /**
     * Ставить допис [postId] перед камерою. Якщо він уже видимий у просторі —
     * лише виділяє його; [slot] розводить кілька дописів під різними кутами.
     */
    private fun placeHere(session: Session, camera: Camera, postId: String, time: Float, slot: Int = 0) {
        // A visible tracked copy is just selected; a hidden or untracked one is removed and placed
        // again.
        objects.firstOrNull { it.postId == postId }?.let {
            if (!it.hideTarget && it.anchor.trackingState == TrackingState.TRACKING) {
                selectedId = it.id; objVersion++; pushModeState()
                ctl.emit(ArEvent.Message("«${it.title}» уже в просторі — роздивіться довкола"))
                return
            }
            removeObj(it.id)
        }
        val sp = geoPosts[postId] ?: run {
            ctl.emit(ArEvent.Message("Допис поки не завантажено — зачекайте кілька секунд"))
            return
        }
        val zA = camera.displayOrientedPose.zAxis // -Z камери = напрям погляду
        // Горизонтальний напрям «вперед» камери
        var fx = -zA[0]; var fz = -zA[2]
        val lf = hypot(fx, fz)
        if (lf < 1e-3f) { fx = 0f; fz = -1f } else { fx /= lf; fz /= lf }
        // Наступні слоти повертаються по черзі ліворуч і праворуч кроками по 0,55 рад
        if (slot > 0) {
            // Slots alternate 0.55 rad steps: 1 → −0.55, 2 → +0.55, 3 → −1.1, 4 → +1.1.
            val a = (slot + 1) / 2 * 0.55f * (if (slot % 2 == 1) -1f else 1f)
            val ca = cos(a); val sa = sin(a)
            val nx = fx * ca + fz * sa; val nz = -fx * sa + fz * ca
            fx = nx; fz = nz
        }
        // Windows 1.6 m away, others 1.4 m.
        val d = if (sp.window != null) 1.6f else 1.4f
        val y = if (sp.window != null) camY + 0.05f else (floorUnder(sp.elev) ?: (camY - 0.35f))
        dismissedPosts.remove(postId)
        val obj = materialize(session, sp, fx * d + camX, y, fz * d + camZ, time, byGps = false)
            ?: return
        // Відсунути далі, якщо об'єкт більший за відстань до камери
        val gap = 0.9f
        val half = max(footprint(obj.radius, obj.anim) * obj.scale, 0.10f)
        // Moved out to footprint + 0.9 m when larger: half 1 m gives 1.9 m.
        val want = max(d, half + gap)
        if (want > d + 0.05f) moveAnchor(session, obj, fx * want + camX, y, fz * want + camZ)
        spreadOut(session, obj)
        selectedId = obj.id; objVersion++; pushModeState()
        ctl.emit(ArEvent.Message(
            if (sp.mine) "Поставлено перед вами. Потягніть на точне місце й натисніть «Зберегти місце»"
            else "Показано перед вами — точне місце з'явиться, коли GPS уточниться",
        ))
    }

    /**
     * Прибирає об'єкти, чиї анкори на паузі довше за 20 с, і один раз
     * повідомляє про це користувача.
     */
    private fun checkLostAnchors(time: Float) {
        var lost = 0
        // A copy is iterated because removeObj changes objects.
        objects.toList().forEach { o ->
            when (o.anchor.trackingState) {
                TrackingState.TRACKING -> o.lostSince = -1f
                TrackingState.PAUSED -> {
                    // Paused anchors start a timer; stopped ones are left to drawFrame.
                    if (o.lostSince < 0f) o.lostSince = time
                    else if (time - o.lostSince > LOST_ANCHOR_GRACE_S) { removeObj(o.id); lost++ }
                }
                else -> Unit
            }
        }
        // The message appears once until SessionResumed resets lostNotified.
        if (lost > 0 && !lostNotified) {
            lostNotified = true
            ctl.emit(ArEvent.Message(
                "AR заново оглянув простір — збережене повернеться на свої місця, " +
                    "щойно GPS уточниться",
            ))
        }
    }

    private fun lowestFloor(session: Session): Float? {
        // Only every 30th frame; returns the lowest upward plane 0.5–2.2 m below the camera.
        if (frameNo % 30 != 0L) return null // площини — не щокадру
        var best: Float? = null
        for (pl in session.getAllTrackables(Plane::class.java)) {
            if (pl.trackingState == TrackingState.TRACKING &&
                pl.type == Plane.Type.HORIZONTAL_UPWARD_FACING) {
                val y = pl.centerPose.ty()
                // лише площини на 0,5–2,2 м нижче камери
                if (y < camY - 0.5f && y > camY - 2.2f && (best == null || y < best)) best = y
            }
        }
        return best
    }

    // ---- depth-occlusion -------------------------------------------------------

    /** Кожен 6-й кадр оновлює приховування об'єктів, закритих реальними поверхнями. */
    private fun updateOcclusion(frame: Frame, time: Float) {
        // Each object gets votes, +1 when hidden (max 6), −2 when visible; hiding starts at 3 and
        // ends at 0, so three hidden checks hide it and two to three visible checks reveal it.
        if (frameNo % OCCLUSION_EVERY_FRAMES != 0L) return
        val ds = depth
        val vt = viewToTex ?: Affine.from(frame, Coordinates2d.VIEW,
            Coordinates2d.TEXTURE_NORMALIZED, viewW, viewH)?.also { viewToTex = it }
        for (o in objects) {
            // Виділене, мітки, вимкнена глибина чи VR-тема — завжди показувати
            val forceShow = o.id == selectedId || o.kind == ObjKind.TAG || !ctl.depthEnabled ||
                ctl.vrTheme != null
            if (forceShow) {
                if (o.hideTarget) { o.hideTarget = false; o.occVotes = 0; objVersion++ }
                continue
            }
            // Needs depth, mapping and the spawn grace period to have passed.
            if (ds == null || vt == null || time - o.spawnT < OCCLUSION_GRACE_S) continue
            if (o.anchor.trackingState != TrackingState.TRACKING) continue
            val rest = occlusionOf(o, vt, ds, view) ?: continue // немає даних глибини
            o.occVotes = if (rest) minOf(o.occVotes + 1, OCCLUSION_VOTES_MAX) else maxOf(o.occVotes - 2, 0)
            val want = when { o.occVotes >= OCCLUSION_VOTES_HIDE -> true; o.occVotes == 0 -> false; else -> o.hideTarget }
            if (want != o.hideTarget) { o.hideTarget = want; objVersion++ }
        }
    }

    /**
     * true — усі перевірені точки об'єкта за реальною поверхнею, false — хоч одна видима,
     * null — жодна точка не дала даних глибини.
     */
    private fun occlusionOf(o: PlacedObj, vt: Affine, ds: DepthSampler, vpMtr: FloatArray): Boolean? {
        // Samples the centre at mid height, 85 % of the top, and left and right at mid height
        // offset by 60 % of the radius along the camera's right axis.
        val p = o.anchor.pose
        val x = p.tx() + o.glideX
        val z = p.tz() + o.glideZ
        val midY = p.ty() + (o.minY + o.maxY) * 0.5f * o.scale
        val topY = p.ty() + o.maxY * o.scale * 0.85f
        val half = max(o.radius * o.scale * 0.6f, 0.05f)
        // горизонтальна вісь «вправо» камери для бічних точок
        var hx = vpMtr[0]; var hz = vpMtr[8]
        val hl = hypot(hx, hz)
        if (hl > 1e-3f) { hx /= hl; hz /= hl } else { hx = 1f; hz = 0f }
        var valid = 0; var behind = 0
        for (k in 0..3) {
            val sx = when (k) { 0 -> x; 1 -> x; 2 -> x - hx * half; else -> x + hx * half }
            val sz = when (k) { 0 -> z; 1 -> z; 2 -> z - hz * half; else -> z + hz * half }
            val sy = if (k == 1) topY else midY
            // Camera-space depth of the sample; under 0.3 m is skipped.
            val objD = -(vpMtr[2] * sx + vpMtr[6] * sy + vpMtr[10] * sz + vpMtr[14])
            if (objD < 0.3f) continue // надто близько до камери
            if (!project(sx, sy, sz) || projX < 0 || projY < 0 || projX >= viewW || projY >= viewH) continue
            val vx = vt.x(projX, projY); val vy = vt.y(projX, projY)
            // The farthest depth near that pixel.
            val surf = ds.farthestAround(vx, vy) ?: continue
            valid++
            // поверхня ближча за точку з запасом, що зростає з відстанню
            if (surf + OCCLUSION_MARGIN_M + OCCLUSION_MARGIN_K * objD < objD) behind++
        }
        if (valid == 0) return null
        return behind == valid
    }

    // точки й контури відстежуваних площин; заодно оновлює висоту підлоги
    private fun rebuildPlanes(s: Session) {
        // Fills plane dots on a 10 cm grid inside each polygon and outlines; updates floorY with
        // the lowest upward plane 0.6–2.2 m below.
        planeDots.clear(); planeLineVerts = 0
        var any = false
        var bestFloor: Float? = null
        for (p in s.getAllTrackables(Plane::class.java)) {
            if (p.trackingState != TrackingState.TRACKING || p.subsumedBy != null) continue
            any = true
            if (p.type == Plane.Type.HORIZONTAL_UPWARD_FACING) {
                val py = p.centerPose.ty()
                if (py < camY - 0.6f && py > camY - 2.2f &&
                    (bestFloor == null || py < bestFloor)) bestFloor = py
            }
            val poly = p.polygon                    // [x,z] пар у локальному просторі плейну
            // Polygon holds x,z pairs in plane space.
            val n = poly.limit() / 2
            if (n < 3) continue
            // bounds + перевірка «точка в полі» -> заливка + контур
            val xs = FloatArray(n); val zs = FloatArray(n)
            var minx = Float.MAX_VALUE; var maxx = -Float.MAX_VALUE
            var minz = Float.MAX_VALUE; var maxz = -Float.MAX_VALUE
            for (i in 0 until n) {
                xs[i] = poly.get(i * 2); zs[i] = poly.get(i * 2 + 1)
                minx = min(minx, xs[i]); maxx = max(maxx, xs[i])
                minz = min(minz, zs[i]); maxz = max(maxz, zs[i])
            }
            p.centerPose.toMatrix(planeM, 0)
            // контур — лінії між сусідніми вершинами
            for (i in 0 until n) {
                val j = (i + 1) % n
                addPlaneLine(xs[i], zs[i], xs[j], zs[j])
            }
            // заливка — сітка по bbox, фільтр «точка в полі» (ray-casting)
            val step = 0.10f
            var gx = minx
            // Stops adding rows once about 9000 dots exist.
            while (gx <= maxx && planeDots.count < 9000) {
                var gz = minz
                while (gz <= maxz) {
                    if (inPoly(gx, gz, xs, zs)) {
                        // локальна → світова: (gx,gz) у плоскій площині
                        val wx = planeM[0]*gx + planeM[8]*gz + planeM[12]
                        val wy = planeM[1]*gx + planeM[9]*gz + planeM[13]
                        val wz = planeM[2]*gx + planeM[10]*gz + planeM[14]
                        planeDots.add(wx, wy, wz, 0.55f, 0.85f, 1f)
                    }
                    gz += step
                }
                gx += step
            }
        }
        planesFound = any
        if (bestFloor != null) floorY = bestFloor
    }

    private fun addPlaneLine(x1: Float, z1: Float, x2: Float, z2: Float) {
        // Doubles the array when the next segment would not fit.
        if ((planeLineVerts + 2) * 3 > planeLines.size)
            planeLines = planeLines.copyOf(planeLines.size * 2)
        val m = planeM
        var o = planeLineVerts * 3
        planeLines[o++] = m[0]*x1 + m[8]*z1 + m[12]; planeLines[o++] = m[1]*x1 + m[9]*z1 + m[13]; planeLines[o++] = m[2]*x1 + m[10]*z1 + m[14]
        planeLines[o++] = m[0]*x2 + m[8]*z2 + m[12]; planeLines[o++] = m[1]*x2 + m[9]*z2 + m[13]; planeLines[o++] = m[2]*x2 + m[10]*z2 + m[14]
        planeLineVerts += 2
    }

    /**
     * Even-odd crossing test in the plane's x,z.
     */
    private fun inPoly(x: Float, z: Float, xs: FloatArray, zs: FloatArray): Boolean {
        var inside = false
        var j = xs.size - 1
        for (i in xs.indices) {
            if (((zs[i] > z) != (zs[j] > z)) &&
                (x < (xs[j] - xs[i]) * (z - zs[i]) / (zs[j] - zs[i]) + xs[i])) inside = !inside
            j = i
        }
        return inside
    }

    private fun drawPlanes(t: Float, ppu: Float) {
        style.holo = 0f; style.progress = 1f; style.opacity = 0.80f
        style.worldSize = 0.012f; style.scanGlow = 0f; style.minY = 0f; style.maxY = 1f
        style.additive = true
        pointR.draw(planeDots, identity, view, proj, style, t, ppu, 1f, gen)
        // Outlines draw at 30 % white.
        lineR.drawDynamic(planeLines, planeLineVerts, vp, 1f, 1f, 1f, 0.30f, true, 2f)
    }

    // ═══ НАВІГАЦІЯ ДО ЦІЛІ ═══════════════════════════════════════════════

    private fun cameraYawDeg(camera: Camera): Double? {
        // Horizontal forward under 0.35 means looking within about 20° of straight up or down.
        val fzx = camera.displayOrientedPose.zAxis
        val fx = -fzx[0]; val fz = -fzx[2]
        val hl = hypot(fx.toDouble(), fz.toDouble()).toFloat()
        if (hl < 0.35f) return null              // погляд майже вертикальний — напрямок невизначений
        // −Z is 0°, +X is 90°.
        return Math.toDegrees(atan2(fx.toDouble(), -fz.toDouble()))
    }

    /**
     * Target position comes from a tracked anchor, else the fusion, else the raw fix; the HUD
     * always updates, the 3D guides need a ready heading.
     */
    private fun drawNav(camera: Camera, t: Float, ppu: Float) {
        val tgt = ctl.navTarget
        if (tgt == null) { navHud = null; arrivedNotified = null; return }

        val accM = if (headingReady) fusion.accuracyM else null
        val target = LatLon(tgt.lat, tgt.lon)
        var precise = false
        var targetX = Float.NaN; var targetZ = Float.NaN
        // три режими: заякорений об'єкт (SLAM) > ENU від гео-фюжн > сирий GPS-фікс
        val anchorObj = tgt.postId?.let { pid ->
            objects.firstOrNull {
                it.postId == pid && it.anchor.trackingState == TrackingState.TRACKING
            }
        }
        val ce: Double; val cn: Double
        when {
            anchorObj != null && headingReady -> {
                val pose = anchorObj.anchor.pose
                targetX = pose.tx() + anchorObj.glideX
                targetZ = pose.tz() + anchorObj.glideZ
                val enu = GeoFusion.worldToEnu(targetX - camX, targetZ - camZ, headingOffset)
                ce = enu[0]; cn = enu[1]
                precise = true
            }
            accM != null -> {
                val local = fusion.toLocal(target) ?: return
                val co = GeoFusion.worldToEnu(camX, camZ, headingOffset)
                ce = local[0] - co[0]; cn = local[1] - co[1]
                precise = accM <= 50.0
                val w = geoToWorld(target)
                if (w != null) { targetX = w[0]; targetZ = w[1] }
            }
            else -> {
                val fr = freshFix()
                if (fr == null) { navHud = null; return }
                val d = Geo.distance(fr, target)
                val b = Math.toRadians(Geo.bearing(fr, target))
                // Raw fix: east sin(b)·d, north cos(b)·d.
                ce = sin(b) * d; cn = d * cos(b)
            }
        }
        val dist = hypot(ce, cn)
        val bearingDeg = Geo.norm(Math.toDegrees(atan2(ce, cn)))

        // курс: ARCore + зсув, коли зсув уже усталився, інакше компас
        val camYaw = cameraYawDeg(camera)
        val heading: Double? = when {
            // ARCore yaw plus offset after three samples, else the compass.
            offN > 3 && camYaw != null -> camYaw + headingOffset
            else -> ctl.compassHeading?.toDouble()
        }
        val relDeg = if (heading != null) Geo.delta(heading, bearingDeg).toFloat() else 0f
        // Arrived within 4 m of an anchor or 8 m otherwise.
        val arrived = dist < if (anchorObj != null) 4.0 else 8.0
        navHud = NavHud(dist, relDeg, arrived, precise)

        if (arrived && arrivedNotified != tgt) {
            arrivedNotified = tgt
            ctl.emit(ArEvent.Message("📍 Ви на місці! «${tgt.title}» — роздивіться довкола"))
        }

        // -- самі фічі --
        if (offN <= 3) return
        val up = GeoFusion.enuToWorld(ce, cn, headingOffset)
        var ux = up[0].toFloat(); var uz = up[1].toFloat()
        val ul = hypot(ux.toDouble(), uz.toDouble()).toFloat()
        if (ul < 0.001f) return
        ux /= ul; uz /= ul
        val px = -uz; val pz = ux
        val fYc = (floorY ?: (camY - 1.4f)).coerceIn(camY - 2.2f, camY - 0.6f)
        val fY = fYc + 0.03f
        navDots.clear()

        if (!arrived) {
            val spacing = 1.1f; val startS = 0.9f
            val maxS = min(dist.toFloat() - 0.6f, 11f)
            // Chevrons every 1.1 m from 0.9 m, scrolling at 1.3 m/s, up to min(dist − 0.6, 11).
            var s = startS + ((t * 1.3f) % spacing)
            while (s < maxS) {
                // Fade in over 0.8 m, out by 12 m: s 6 gives 1 × 0.5.
                val fade = ((s - startS) / 0.8f).coerceIn(0f, 1f) *
                    (1f - s / 12f).coerceIn(0f, 1f)
                if (fade > 0.02f) chevron(navDots, camX + ux * s, fY, camZ + uz * s,
                    ux, uz, px, pz, 0.34f, 0.20f * fade, 1.00f * fade, 0.75f * fade)
                s += spacing
            }
            val fzz = camera.displayOrientedPose.zAxis
            var hx = -fzz[0]; var hz = -fzz[2]; val hl2 = hypot(hx.toDouble(), hz.toDouble()).toFloat()
            if (hl2 > 0.001f) {
                hx /= hl2; hz /= hl2
                val bob = 0.03f * sin(t * 3f)
                // A floating arrow 1.5 m ahead, 0.42 m below the eye, bobbing 3 cm.
                val dx2 = camX + hx * 1.5f; val dz2 = camZ + hz * 1.5f; val dy2 = camY - 0.42f + bob
                line(navDots, dx2 - ux*0.22f, dy2, dz2 - uz*0.22f, dx2 + ux*0.12f, dy2,
                    dz2 + uz*0.12f, 1.00f, 0.80f, 0.20f)
                chevron(navDots, dx2 + ux*0.08f, dy2, dz2 + uz*0.08f, ux, uz, px, pz,
                    0.16f, 1.00f, 0.80f, 0.20f)
            }
        }
        if (navDots.count > 0) {
            style.holo = 0f; style.progress = 1f; style.scanGlow = 0f; style.minY = 0f; style.maxY = 1f
            style.additive = true; style.worldSize = 0.100f; style.opacity = 0.28f
            pointR.draw(navDots, identity, view, proj, style, t, ppu, 1f, gen)
            style.worldSize = 0.035f; style.opacity = 1f
            pointR.draw(navDots, identity, view, proj, style, t, ppu, 1f, gen)
        }

        // маяк над ціллю, коли відома її позиція у світі
        if (!targetX.isNaN() && dist < 500.0) {
            beaconDots.clear()
            // Beacon height 0.3 × dist, 3–40 m: 100 m gives 30.
            val bh = (0.3 * dist).toFloat().coerceIn(3f, 40f)
            val pulse = 0.65f + 0.35f * sin(t * 3f)
            for (seg in 0..40) {
                val fr = seg / 40f
                val a = (1f - fr) * pulse
                beaconDots.add(targetX, fY + bh * fr, targetZ, 1f * a, 0.77f * a, 0.24f * a)
            }
            // The base ring pulses once arrived.
            val rr = if (arrived) 0.8f + 0.2f * sin(t * 4f) else 1.2f
            for (i in 0 until 36) {
                val ang = i / 36f * (2f * Math.PI.toFloat())
                beaconDots.add(targetX + rr * cos(ang), fY, targetZ + rr * sin(ang),
                    1f * pulse, 0.77f * pulse, 0.24f * pulse)
            }
            style.holo = 0f; style.progress = 1f; style.scanGlow = 0f; style.minY = 0f; style.maxY = 1f
            style.additive = true
            // Point size grows with distance: 50 m gives 0.6.
            style.worldSize = max(0.12f, dist.toFloat() * 0.012f); style.opacity = 0.9f
            pointR.draw(beaconDots, identity, view, proj, style, t, ppu, 1f, gen)
        }
    }

    private fun chevron(o: GpuPoints, cx: Float, y: Float, cz: Float, ux: Float, uz: Float,
                        px: Float, pz: Float, half: Float, r: Float, g: Float, b: Float) {
        // Tip 0.65 half ahead, back corners 0.5 half behind and ± half sideways.
        val tx = cx + ux * half * 0.65f; val tz = cz + uz * half * 0.65f
        val bx = cx - ux * half * 0.50f; val bz = cz - uz * half * 0.50f
        line(o, bx + px*half, y, bz + pz*half, tx, y, tz, r, g, b)
        line(o, bx - px*half, y, bz - pz*half, tx, y, tz, r, g, b)
    }

    private fun line(o: GpuPoints, x0: Float, y0: Float, z0: Float, x1: Float, y1: Float, z1: Float,
                     r: Float, g: Float, b: Float) {
        val L = sqrt(((x1-x0)*(x1-x0) + (y1-y0)*(y1-y0) + (z1-z0)*(z1-z0)).toDouble()).toFloat()
        // A dot about every 2 cm, 2–60 segments: 0.3 m gives 15 segments, 16 dots.
        val n = (L / 0.020f).toInt().coerceIn(2, 60)
        for (i in 0..n) {
            val fr = i.toFloat() / n
            o.add(x0 + (x1-x0)*fr, y0 + (y1-y0)*fr, z0 + (z1-z0)*fr, r, g, b)
        }
    }

    private fun drawVolume(t: Float, ppu: Float) {
        val v = volume ?: return
        // лінії циліндра об'єму
        android.opengl.Matrix.setIdentityM(model2, 0)
        android.opengl.Matrix.translateM(model2, 0, v.x, v.y, v.z)
        android.opengl.Matrix.scaleM(model2, 0, v.r, v.h, v.r)
        android.opengl.Matrix.multiplyMM(mvp, 0, vp, 0, model2, 0)
        // Pulse 0.25–0.75; green while scanning, blue otherwise.
        val k = (0.5f + 0.25f * sin(t * 3f))
        if (mode == ArMode.SCANNING) {
            lineR.drawDynamic(unitCyl, unitCyl.size / 3, mvp, 0.30f, 0.95f, 0.60f, k, true, 2.5f)
        } else {
            lineR.drawDynamic(unitCyl, unitCyl.size / 3, mvp, 0.35f, 0.80f, 1f, k + 0.2f, true, 2.5f)
        }
        // шкала покриття по периметру — точки (зелений=готово, сірий=ні)
        var mask = 0
        // Coverage sectors packed into a bitmask for the cache key.
        for (s in 0 until acc.sectors) if (acc.coverage[s]) mask = mask or (1 shl s)
        val key = "$mask:${v.x}:${v.z}:${v.r}:${v.y}"
        if (key != ringKey) {
            ringKey = key
            ringDots.clear()
            val per = 6
            // Six dots per sector starting at −π, 5 cm outside the radius.
            for (sec in 0 until acc.sectors) {
                val done = acc.coverage[sec]
                for (j in 0 until per) {
                    val a = -Math.PI + 2 * Math.PI * ((sec + (j + 0.5)/per) / acc.sectors)
                    val rr = v.r + 0.05f
                    val x = v.x + cos(a).toFloat() * rr
                    val z = v.z + sin(a).toFloat() * rr
                    if (done) ringDots.add(x, v.y + 0.005f, z, 0.20f, 0.95f, 0.55f)
                    else ringDots.add(x, v.y + 0.005f, z, 0.55f, 0.65f, 0.80f)
                }
            }
        }
        style.holo = 0f; style.progress = 1f; style.opacity = 1f; style.worldSize = 0.020f
        style.scanGlow = 0f; style.minY = 0f; style.maxY = 1f; style.additive = true
        pointR.draw(ringDots, identity, view, proj, style, t, ppu, 1f, gen)
    }

    // ═══ КОРЕКЦІЯ КУРСУ ═════════════════════════════════════════════════

    private fun updateHeading(camera: Camera) {
        // measured = compass − camera yaw.
        val compass = ctl.compassHeading ?: return
        val camYaw = cameraYawDeg(camera) ?: return
        val measured = compass - camYaw

        // викиди ігноруємо, доки їх не набереться 90 поспіль
        if (offN > 150 && abs(Geo.delta(headingOffset.toDouble(), measured)) > 25) {
            if (++offOutliers < 90) return
        } else offOutliers = 0

        // ковзне середнє по sin/cos, щоб коректно усереднювати кути
        val rad = Math.toRadians(measured)
        // Smoothing rate 0.2 for 30 samples, 0.02 until 150, then 0.004.
        val k = when { offN < 30 -> 0.20; offN < 150 -> 0.020; else -> 0.004 }
        // The first sample sets the offset directly.
        if (offN == 0) { offS = sin(rad); offC = cos(rad) }
        else { offS = offS * (1 - k) + sin(rad) * k; offC = offC * (1 - k) + cos(rad) * k }
        offN++
        headingOffset = Math.toDegrees(atan2(offS, offC)).toFloat()
    }

    /**
     * Writes projX/projY in pixels; w ≤ 0.01 is behind the camera. True only within 80 px of the
     * view.
     */
    private fun project(x: Float, y: Float, z: Float): Boolean {
        tmp4[0] = x; tmp4[1] = y; tmp4[2] = z; tmp4[3] = 1f
        android.opengl.Matrix.multiplyMV(out4, 0, vp, 0, tmp4, 0)
        if (out4[3] <= 0.01f) return false
        val ndcX = out4[0] / out4[3]; val ndcY = out4[1] / out4[3]
        projX = (ndcX + 1f) / 2f * viewW
        projY = (1f - ndcY) / 2f * viewH
        return projX > -80 && projX < viewW + 80 && projY > -80 && projY < viewH + 80
    }

    /** Публікує в UI проєкції, радар і підказки (не частіше ніж раз на 33 мс). */
    private fun publish(camera: Camera, time: Float, dark: Boolean) {
        // Throttled to 33 ms.
        if (time - lastPublish < 0.033f) return
        lastPublish = time

        // The camera pose is rebuilt from the inverse view, so dark mode works too.
        Matrix.invertM(model2, 0, view, 0)
        val camX = model2[12]; val camY = model2[13]; val camZ = model2[14]
        var fx = -model2[8]; var fz = -model2[10]
        val fl = hypot(fx, fz); if (fl > 0.001f) { fx /= fl; fz /= fl }
        var rx = model2[0]; var rz = model2[2]
        val rl = hypot(rx, rz); if (rl > 0.001f) { rx /= rl; rz /= rl }

        val markers = ArrayList<ScreenMarker>()
        val radar = ArrayList<RadarBlip>()
        val windows = ArrayList<WindowMarker>()
        val tmp = FloatArray(3)
        for (o in objects) {
            if (!anchorPos(o, tmp)) continue
            // поточна позиція з урахуванням зсуву glide
            val ox = tmp[0] + o.glideX
            val oy = tmp[1]
            val oz = tmp[2] + o.glideZ
            if (o.hideK > 0.5f) continue   // схований об'єкт не публікуємо
            // Windows 0.15–60 m away are published with depth and scale.
            if (o.window != null) {   // вікна: глибина в системі камери + проєкція на екран
                vtmp[0] = ox; vtmp[1] = oy; vtmp[2] = oz; vtmp[3] = 1f
                android.opengl.Matrix.multiplyMV(vout, 0, view, 0, vtmp, 0)
                val d = -vout[2]
                if (d > 0.15f && d < 60f && project(ox, oy, oz))
                    windows.add(WindowMarker(o.id, projX, projY, d, o.scale))
            }
            // мітка над верхом об'єкта; для TAG — у самій точці прив'язки
            val top = if (o.kind == ObjKind.TAG) 0f else o.maxY * o.scale + 0.06f
            val dx = ox - camX; val dz = oz - camZ
            // Radar coordinates are right and forward relative to the camera.
            radar.add(RadarBlip(dx * rx + dz * rz, dx * fx + dz * fz, o.kind))
            if (project(ox, oy + top, oz)) {
                val dist = sqrt(dx * dx + dz * dz + (oy - camY) * (oy - camY))
                markers.add(ScreenMarker(o.id, o.kind, o.title, o.subtitle, projX, projY, dist))
            }
        }

        // мітки друзів над їхніми аватарами; у темряві не показуємо
        val friendMarkers = ArrayList<FriendMarker>()
        if (!dark) {
            val fy = if (vrFloor.isNaN()) camY - 1.4f else vrFloor
            for (fr in ctl.friends) {
                val p = avatarPos[fr.id] ?: continue
                if (project(p[0], fy + 2.05f, p[1])) {
                    friendMarkers.add(FriendMarker(fr.id, fr.name, fr.emoji, fr.mood, fr.distanceM, projX, projY))
                }
            }
        }

        // геомаркери (POI): азимут → точка далеко на тому напрямку, проєкція через існуючу матрицю
        val poiMarkers = ArrayList<PoiMarker>()
        var compass: Float? = ctl.compassHeading
        val hasView = offN > 3
        if (hasView) {
            // азимут: у темряві — з напрямку погляду, інакше — yaw камери
            val yaw = if (dark) Math.toDegrees(atan2(fx.toDouble(), (-fz).toDouble())) else cameraYawDeg(camera)
            if (yaw != null) {
                compass = (((headingOffset + yaw) % 360 + 360) % 360).toFloat()
            }
            for (poi in ctl.poiGeo) {
                val rad = Math.toRadians((poi.bearingDeg - headingOffset).toDouble())
                val odx = sin(rad).toFloat(); val odz = -cos(rad).toFloat()
                val d = 20f
                // підйом над обрієм за відстанню до POI, обмежений 0.45 рад
                val elev = minOf(kotlin.math.atan(25.0 / maxOf(poi.distanceM.toDouble(), 40.0)), 0.45)
                val oy = camY + kotlin.math.tan(elev).toFloat() * d
                if (project(camX + odx * d, oy, camZ + odz * d)) {
                    poiMarkers.add(PoiMarker(poi.id, projX, projY, poi.distanceM))
                }
            }
        }

        // підказка пошуку площин — лише під час розміщення або сканування не з рук, поки площин немає
        val note = if (dark) darkHint(camera)
            else if ((mode != ArMode.PLACING && (mode != ArMode.SCAN_SETUP || scanHandheld)) || planesFound) null
            else "Повільно поводіть телефоном, щоб знайти поверхні"
        // objInfo reuses its cache unless objVersion changed.
        val info = objInfo()
        ctl.update { it.copy(
            markers = markers, radar = radar, arHeading = compass, trackingHint = note,
            friendMarkers = friendMarkers, poiMarkers = poiMarkers, tracking = !dark, darkMode = dark,
            coverage = if (it.coverage.indices.all { i -> it.coverage[i] == acc.coverage[i] }) it.coverage else acc.coverage.toList(),
            scanPoints = acc.count,
            mode = mode, planesFound = planesFound,
            selectedId = selectedId,
            objects = info,
            windows = windows,
            headingReady = headingReady,
            focalPx = proj[5] * viewH / 2f,   // фокусна відстань у пікселях (fy)
            geoAccuracy = if (headingReady) fusion.accuracyM?.toFloat() else null,
            nearPosts = nearPosts,
            nav = if (dark) null else navHud,
        ) }
    }

    /**
     * Rebuilt only when objVersion differs from the published one.
     */
    private fun objInfo(): List<ObjInfo> {
        if (pubObjVersion != objVersion) {
            pubObjVersion = objVersion
            cachedInfo = objects.map {
                ObjInfo(
                    it.id, it.kind, it.title, it.subtitle, it.refId, it.holoTarget > 0.5f,
                    it.postId, it.editable, it.window, it.anim, it.hideTarget
                )
            }
        }
        return cachedInfo
    }

    /** Підказка за причиною збою трекінгу ARCore для темного режиму. */
    private fun darkHint(camera: Camera): String {
        // Hint chosen by ARCore's tracking failure reason.
        val reason = camera.trackingFailureReason
        return when (reason) {
            TrackingFailureReason.EXCESSIVE_MOTION ->
                "Рухайте телефон повільніше"
            TrackingFailureReason.INSUFFICIENT_LIGHT ->
                "Темно — об'єкти тримаються за гіроскопом. Увімкніть світло чи ліхтарик \uD83D\uDD26"
            TrackingFailureReason.INSUFFICIENT_FEATURES -> {
                "Наведіть камеру на предмети з візерунком, а не на однотонну стіну"
            }
            else ->
                "AR заново оглядає простір — повільно поводіть телефоном"
        }
    }

    /** Стан UI, коли ARCore не трекає: підказка за причиною, мітки порожні (не частіше ніж раз на 100 мс). */
    private fun publishNotTracking(camera: Camera, time: Float) {
        // Throttled to 100 ms; markers and windows are cleared.
        if (time - lastPublish < 0.1f) return
        lastPublish = time
        val note = when (camera.trackingFailureReason) {
            TrackingFailureReason.EXCESSIVE_MOTION ->
                "Рухайте телефон повільніше"
            TrackingFailureReason.INSUFFICIENT_LIGHT ->
                "Замало світла для AR — увімкніть світло чи ліхтарик \uD83D\uDD26; дописи поруч — мітками за компасом"
            TrackingFailureReason.INSUFFICIENT_FEATURES ->
                "Наведіть камеру на поверхню з текстурою"
            TrackingFailureReason.NONE ->
                "Ініціалізація AR — повільно поводіть телефоном"
            TrackingFailureReason.BAD_STATE ->
                "Помилка трекінгу — перезапустіть AR-режим"
            TrackingFailureReason.CAMERA_UNAVAILABLE ->
                "Камера недоступна"
        }
        val info = objInfo()
        ctl.update { it.copy(trackingHint = note, arHeading = ctl.compassHeading, markers = emptyList(),
            poiMarkers = emptyList(), tracking = false, darkMode = false, mode = mode,
            selectedId = selectedId, objects = info, windows = emptyList(),
            nav = null)
        }
    }
}

/**
 * Wraps BackgroundRenderer.create as a no-argument function.
 */
internal class BackgroundCreateRef(private val receiver: BackgroundRenderer) : () -> Unit {
    override fun invoke() { receiver.create() }
}

/**
 * Wraps PointRenderer.create as a no-argument function.
 */
internal class PointCreateRef(private val receiver: PointRenderer) : () -> Unit {
    override fun invoke() { receiver.create() }
}

/**
 * Wraps LineRenderer.create as a no-argument function.
 */
internal class LineCreateRef(private val receiver: LineRenderer) : () -> Unit {
    override fun invoke() { receiver.create() }
}

/**
 * Wraps VrWorld.create as a no-argument function.
 */
internal class VrWorldCreateRef(private val receiver: VrWorld) : () -> Unit {
    override fun invoke() { receiver.create() }
}

/**
 * Wraps EffectsRenderer.create as a no-argument function.
 */
internal class EffectsCreateRef(private val receiver: EffectsRenderer) : () -> Unit {
    override fun invoke() { receiver.create() }
}

/**
 * Wraps Repaint.create as a no-argument function.
 */
internal class RepaintCreateRef(private val receiver: Repaint) : () -> Unit {
    override fun invoke() { receiver.create() }
}

/**
 * Wraps PortalRenderer.create as a no-argument function.
 */
internal class PortalCreateRef(private val receiver: PortalRenderer) : () -> Unit {
    override fun invoke() { receiver.create() }
}

/**
 * Wraps AvatarRenderer.create as a no-argument function.
 */
internal class AvatarCreateRef(private val receiver: AvatarRenderer) : () -> Unit {
    override fun invoke() { receiver.create() }
}

/**
 * Wraps LensDistortion.create as a no-argument function.
 */
internal class LensDistortionCreateRef(private val receiver: LensDistortion) : () -> Unit {
    override fun invoke() { receiver.create() }
}
