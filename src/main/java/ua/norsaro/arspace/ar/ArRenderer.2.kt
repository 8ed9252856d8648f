package ua.norsaro.arspace.ar

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.util.Log
import com.google.ar.core.Camera
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.CameraNotAvailableException
import java.util.ArrayList
import kotlin.math.abs
import ua.norsaro.arspace.ar.gl.BackgroundRenderer
import ua.norsaro.arspace.ar.gl.DepthTexture
import ua.norsaro.arspace.ar.gl.GlassesOutput
import ua.norsaro.arspace.ar.gl.GpuPoints
import ua.norsaro.arspace.ar.gl.LensDistortion
import ua.norsaro.arspace.ar.gl.Occlusion
import ua.norsaro.arspace.ar.gl.VrTheme
import ua.norsaro.arspace.scan.Affine
import ua.norsaro.arspace.scan.ScanAccumulator
import ua.norsaro.arspace.scan.ScanIssue

class ArRenderer(
  private val ctl: ArController,
) : GLSurfaceView.Renderer {

  private var gen = 0

  private val bg = BackgroundRenderer()

  // cardboard side-by-side output
  private val lens = LensDistortion()
  private val glassesEye = GlassesEye()
  private val monoView = FloatArray(16)
  private val monoProj = FloatArray(16)
  private val eyeShift = FloatArray(16)

  private val depthTex = DepthTexture()
  // occlusion for the VR scene and the AR paint pass
  private val occ = Occlusion()
  private var depth: DepthSampler? = null

  private val planeDots = GpuPoints()

  private var depthTs = 0L

  private val proj = FloatArray(16)
  private val view = FloatArray(16)
  private val vp = FloatArray(16)
  private val invVp = FloatArray(16)

  private lateinit var mode: ArMode

  private var scanPaused = false
  private val acc = ScanAccumulator()
  private var viewToTex: Affine? = null
  private var boundSet = false
  private var texToImage: Affine? = null
  private var lastIssue: ScanIssue? = null
  private var scanLocked = false

  private var pendingScatter: ArCommand.Scatter? = null
  private var pendingPortal: VrTheme? = null

  // session drawn by the previous frame; a different one resets per-session state
  private var lastSession: Session? = null

  @Volatile private var displayRotation = 0
  private var viewW = 0; private var viewH = 0
  @Volatile private var geometryDirty = false
  private var texBound = false

  private val objects = ArrayList<PlacedObj>()

  private val t0 = System.nanoTime()
  private var frameNo = 0L
  private var lastT = 0f

  private var objVersion = 0

  private var camX = 0f; private var camY = 0f; private var camZ = 0f

  private var camUvReady = false
  private var occUvReady = false

  private var lastHazard: Hazard? = null
  private var darkMode = false
  private var haveTrackPose = false

  // stroke being drawn and the screen point it follows
  private var cur: Draft? = null
  private var holdX = 0f
  private var holdY = 0f

  // VR floor estimate, NaN while unknown
  private var vrFloor = Float.NaN
  private var texMapTried = false

  @Throws(CameraNotAvailableException::class)
  private fun drawFrame(session: Session) {
    // A new session invalidates everything tied to the old one. The camera texture must be
    // rebound, the depth timestamp goes to -1 so the next depth image counts as new, and the floor
    // and scan bounds are recomputed.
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

    // The camera texture has to be set on the session before update(), or the frame has no texture
    // to write into.
    if (!texBound) {
      session.setCameraTextureName(bg.textureId)
      texBound = true
      bg.invalidate()
    }

    // Geometry is applied before update() so the frame produced this time already uses it.
    // displayRotation is volatile because it is written outside the GL thread.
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
    // Clamped so a stall or pause can't produce a huge step. After a 2 s gap, dt is 0.1, so glides
    // and animation advance as if one slow frame passed.
    val dt = (time - lastT).coerceIn(0f, 0.1f); lastT = time
    frameNo++
    val tracking = camera.trackingState == TrackingState.TRACKING

    unsupportedFallback()

    val vr = ctl.vrTheme
    val paint = ctl.repaintTheme

    bg.dim = when {
      vr != null || paint != null -> 0.45f
      mode == ArMode.SCANNING || mode == ArMode.SCAN_REVIEW -> 0.68f
      else -> 1f
    }

    // While not tracking, only the camera feed is drawn. The hazard is cleared once, not every
    // frame, and commands are still drained with tracking = false.
    if (!tracking) {
      if (lastHazard != null) {
        lastHazard = null
        ctl.update { it.copy(hazard = null) }
      }
      GLES20.glViewport(0, 0, viewW, viewH)
      bg.draw(frame)
      drainCommands(session, frame, camera, tracking = false, time)
      if (drawDark(time, dt)) publish(camera, time, dark = true)
      else publishNotTracking(camera, time)
      if (ctl.glasses && ctl.glassesOut.attached) drawGlassesIdle(frame)
      return
    }

    darkMode = false

    camera.getProjectionMatrix(proj, 0, 0.03f, 500f)
    camera.getViewMatrix(view, 0)
    Matrix.multiplyMM(vp, 0, proj, 0, view, 0)
    Matrix.invertM(invVp, 0, vp, 0)

    rememberTrackPose(time); updateHeading(camera)
    val cp = camera.pose; camX = cp.tx(); camY = cp.ty(); camZ = cp.tz()

    recordPose()
    ingestFixes()
    drainCommands(session, frame, camera, tracking = true, time)
    // Each pending request is cleared before it runs, so a throw does not make it repeat every
    // frame.
    pendingScatter?.let { pendingScatter = null; scatter(session, camera, it, time) }
    pendingPortal?.let { pendingPortal = null; placePortal(session, camera, it) }
    saveEdits(time)

    updateGeo(session, camera, time)
    checkLostAnchors(time)
    refreshDepth(frame, time)
    updateOcclusion(frame, time)

    if (mode == ArMode.DRAW) cur?.let { d ->
      drawTarget(frame, holdX, holdY)?.let { addSmoothedPoint(d, it[0], it[1], it[2]) }
    }

    // Auto-targeting runs only every 4th frame.
    if (mode == ArMode.SCAN_SETUP && !scanLocked && frameNo % 4 == 0L) autoTarget(session, frame, camera)
    if (mode == ArMode.SCANNING && !scanPaused) {
      // the texture-to-image mapping is built once per session
      if (!texMapTried) {
        // Marked as tried even when from() yields null, so a failed mapping is not retried this
        // session and addFrame receives null.
        texToImage = Affine.from(frame, Coordinates2d.TEXTURE_NORMALIZED, Coordinates2d.IMAGE_PIXELS,
          1f, 1f)
        texMapTried = true
      }
      acc.addFrame(frame, camera, texToImage, ctl.depthEnabled)
      // Mode state is pushed only when the scan issue changes, not every frame.
      if (acc.issue != lastIssue) { lastIssue = acc.issue; pushModeState() }
    }

    // Planes rebuild every 15th frame, or every 5th while no plane dots exist yet.
    if (frameNo % 15L == 0L || (planeDots.count == 0 && frameNo % 5L == 0L)) rebuildPlanes(session)
    // Frame-rate independent decay. At dt = 1/60 the factor is about 0.943, and a glide halves in
    // about 0.2 s (ln 2 / 3.5).
    val damp = Math.exp((-dt * 3.5f).toDouble()).toFloat()
    val it2 = objects.iterator()
    while (it2.hasNext()) {
      val po = it2.next()
      // Paused anchors keep their last position; only STOPPED ones are dropped, and objVersion
      // changes so listeners see the removal.
      if (po.anchor.trackingState == TrackingState.STOPPED) {
        it2.remove(); objVersion++; continue    // lost for good

      }
      if (po.anchor.trackingState == TrackingState.TRACKING) {
        val ap = po.anchor.pose
        po.px = ap.tx(); po.py = ap.ty(); po.pz = ap.tz(); po.hasPos = true
      }
      if (po.glideX == 0f && po.glideZ == 0f) continue   // nothing in flight

      po.glideX *= damp; po.glideZ *= damp
      if (abs(po.glideX) + abs(po.glideZ) < 0.005f) { po.glideX = 0f; po.glideZ = 0f }
    }

    // guess the floor below the camera; a detected floor overrides the guess
    if (vrFloor.isNaN() || camY - 1.9f > vrFloor) vrFloor = camY - 1.4f
    lowestFloor(session)?.let { vrFloor = it }

    updateCamUv(frame)
    updateVrSafety(session, frame, camera, time)
    updatePortals()
    updateListener(camera)
    updateAvatars(dt)

    val vrNow = ctl.vrTheme
    val depthReady = occ.enabled
    val guard = if (vrNow != null && depthReady) occ else null
    val paintNow = if (vrNow == null && depthReady) paint else null

    val stereo = ctl.cardboard
    // This runs after depthReady, guard and paintNow are read, so they still reflect the enabled
    // state. Moving it earlier would turn them off.
    if (vrNow != null || stereo) occ.enabled = false

    if (stereo) {
      // view and proj are overwritten per eye, so the mono versions are kept to build each eye
      // from and to restore afterwards.
      System.arraycopy(view, 0, monoView, 0, 16); System.arraycopy(proj, 0, monoProj, 0, 16)

      val right = camera.pose.xAxis
      val halfW = viewW / 2

      lens.k1 = ctl.lensK1; lens.k2 = ctl.lensK2; lens.zoom = ctl.lensZoom; lens.grid = ctl.lensGrid
      // begin() is skipped when correction is off, and end() runs only if begin() succeeded.
      val lensed = ctl.lensCorrection && lens.begin(viewW, viewH, gen)
      for (eye in 0 until 2) {
        val rEye = ctl.ipd
        val sign = if (eye == 0) -1f else 1f
        val sShift = sign * rEye / 2f
        GLES20.glViewport(eye * halfW, 0, halfW, viewH)
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT)
        // shift the view sideways by half the IPD
        Matrix.setIdentityM(eyeShift, 0); eyeShift[12] = -sShift
        Matrix.multiplyMM(view, 0, eyeShift, 0, monoView, 0)
        // each eye gets half the width, so the horizontal scale doubles
        System.arraycopy(monoProj, 0, proj, 0, 16); proj[0] *= 2f; proj[4] *= 2f; proj[8] *= 2f; proj[12] *= 2f
        Matrix.multiplyMM(vp, 0, proj, 0, view, 0); Matrix.invertM(invVp, 0, vp, 0)

        // only the first eye advances time-based animation
        val eyeDamp = if (eye == 0) dt else 0f
        drawEye(frame, camera, time, eyeDamp, vrNow, paintNow, guard, crop = true,
          camX + right[0] * sShift, camY + right[1] * sShift, camZ + right[2] * sShift)
      }

      if (lensed) lens.end()
      // restore the mono matrices
      System.arraycopy(monoView, 0, view, 0, 16); System.arraycopy(monoProj, 0, proj, 0, 16)
      Matrix.multiplyMM(vp, 0, proj, 0, view, 0); Matrix.invertM(invVp, 0, vp, 0)

      GLES20.glViewport(0, 0, viewW, viewH)
    } else {
      GLES20.glViewport(0, 0, viewW, viewH)
      drawEye(frame, camera, time, dt, vrNow, paintNow, guard, crop = false,
        camX, camY, camZ)
    }

    if (ctl.glasses && ctl.glassesOut.attached) drawGlasses(frame, camera, time, vrNow, guard)
    publish(camera, time, dark = false)
  }

  // draws the scene again into the attached glasses output, mono or side by side
  private fun drawGlasses(frame: Frame, camera: Camera, time: Float, vr: VrTheme?, guard: Occlusion?) {
    val out = ctl.glassesOut
    if (!out.begin(gen)) return

    // The handset's occlusion flag and matrices are saved here and restored in finally, even when
    // drawing throws.
    val occWas = occ.enabled
    System.arraycopy(view, 0, monoView, 0, 16); System.arraycopy(proj, 0, monoProj, 0, 16)

    try {
      occ.enabled = false
      val W = out.width; val H = out.height
      GLES20.glViewport(0, 0, W, H)
      GLES20.glClearColor(0f, 0f, 0f, 1f)
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

      val see = ctl.glassesView == GlassesView.SEE_THROUGH
      val sbs = ctl.glassesSbs
      val eyes = if (sbs) 2 else 1
      val eyeW = W / eyes
      val aspect = eyeW.toFloat() / H
      val right = camera.displayOrientedPose.xAxis

      for (eye in 0 until eyes) {
        val rEye = ctl.ipd
        // In mono output the sign is 0, so the single eye is not shifted.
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

        glassesEye.heightPx = H
        glassesEye.seeThrough = see
        drawEye(frame, camera, time, 0f, vr, null, guard, crop = false,
          camX + right[0] * sShift, camY + right[1] * sShift, camZ + right[2] * sShift,
          glasses = glassesEye)
      }
    } catch (t: Throwable) {
      Log.e("ArRenderer", "glasses frame error", t)
    } finally {
      // restore the handset's occlusion state and mono matrices
      occ.enabled = occWas
      System.arraycopy(monoView, 0, view, 0, 16); System.arraycopy(monoProj, 0, proj, 0, 16)
      Matrix.multiplyMM(vp, 0, proj, 0, view, 0); Matrix.invertM(invVp, 0, vp, 0)
      // Restores the handset clear colour after the black glasses clear.
      GLES20.glClearColor(0.03f, 0.04f, 0.08f, 1f)
      out.end()
      GLES20.glViewport(0, 0, viewW, viewH)
    }
  }

  // see-through uses the glasses' own field of view; the camera view stretches
  // the phone projection vertically to fit the eye's aspect
  private fun glassesProjection(see: Boolean, aspect: Float) {
    if (see) {
      Matrix.perspectiveM(proj, 0, GlassesMath.fovYDeg(ctl.glassesFovDeg, aspect), aspect, 0.03f, 500f)
      // sx and sy are the ratios of the phone projection's scale to the glasses projection's
      // scale.
      glassesEye.sx = monoProj[0] / proj[0]
      glassesEye.sy = monoProj[5] / proj[5]
    } else {
      System.arraycopy(monoProj, 0, proj, 0, 16)
      // coerceAtLeast(1) avoids dividing by zero before the surface size is known.
      val ky = GlassesMath.cameraScaleY(aspect, viewW.toFloat() / viewH.coerceAtLeast(1))
      // Indices 1, 5, 9 and 13 are the second row, so only clip-space y is scaled. sy undoes that
      // factor.
      proj[1] *= ky; proj[5] *= ky; proj[9] *= ky; proj[13] *= ky
      glassesEye.sx = 1f; glassesEye.sy = 1f / ky
    }
  }

  // glasses output while not tracking: only the camera feed, and only in CAMERA view
  private fun drawGlassesIdle(frame: Frame) {
    val out = ctl.glassesOut
    if (!out.begin(gen)) return
    try {
      GLES20.glViewport(0, 0, out.width, out.height)
      GLES20.glClearColor(0f, 0f, 0f, 1f)
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

      // In SEE_THROUGH view the glasses stay black while not tracking.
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

}
