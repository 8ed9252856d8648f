// Stand-in for ARCore's com.google.ar.core.Session (ARCore is not served by any registry here): a
// device held still at eye height (1.5 m) over one horizontal floor plane at y = 0, with a small box on
// it ahead (feature points only). Frames track while the session is resumed; the device has no depth
// sensor.
package com.google.ar.core

import android.content.Context
import com.google.ar.core.exceptions.CameraNotAvailableException
import com.google.ar.core.exceptions.SessionPausedException
import java.util.Random

class Session(@Suppress("UNUSED_PARAMETER") context: Context) {
    private var cfg = Config(this)
    private var resumed = false
    private var closed = false
    private var geometryChanged = true
    private val camera = Camera(this)
    private var lastTimestamp = 0L

    /** The floor: 10 x 10 m, reaching 2 m behind the camera and 8 m ahead. */
    private val floor = Plane(this, Plane.Type.HORIZONTAL_UPWARD_FACING, Pose.makeTranslation(0f, 0f, -3f), 10f, 10f)

    /** Features on the floor ahead, then on a 30 cm box standing where the view's centre meets the
     *  floor (so there is something to scan): x, y, z, confidence per point. */
    internal val featurePoints: FloatArray = Random(7).let { r ->
        FloatArray(4 * (96 + 48)).also {
            for (i in 0 until 96 + 48) {
                val box = i >= 96
                it[4 * i] = if (box) r.nextFloat() * 0.3f - 0.15f else r.nextFloat() * 2.4f - 1.2f
                it[4 * i + 1] = if (box) 0.02f + r.nextFloat() * 0.28f else 0f
                it[4 * i + 2] = if (box) -2.75f + r.nextFloat() * 0.3f else -1f - r.nextFloat() * 3.5f
                it[4 * i + 3] = 0.3f + r.nextFloat() * 0.6f
            }
        }
    }

    internal val trackingState: TrackingState
        get() = when {
            closed -> TrackingState.STOPPED
            resumed -> TrackingState.TRACKING
            else -> TrackingState.PAUSED
        }

    /** A copy of the current configuration; changes take effect through [configure]. */
    val config: Config get() = cfg.copyFor(this)

    fun configure(config: Config) { cfg = config.copyFor(this) }

    fun isDepthModeSupported(mode: Config.DepthMode): Boolean = mode == Config.DepthMode.DISABLED

    @Throws(CameraNotAvailableException::class)
    fun resume() {
        check(!closed) { "session closed" }
        resumed = true
    }

    fun pause() { resumed = false }

    fun close() { resumed = false; closed = true }

    fun setCameraTextureName(textureId: Int) {}

    fun setDisplayGeometry(displayRotation: Int, widthPx: Int, heightPx: Int) {
        if (displayRotation == camera.rotation && widthPx == camera.viewW && heightPx == camera.viewH) return
        camera.rotation = displayRotation; camera.viewW = widthPx; camera.viewH = heightPx
        geometryChanged = true
    }

    @Throws(CameraNotAvailableException::class)
    fun update(): Frame {
        if (!resumed) throw SessionPausedException()
        // strictly increasing, never 0
        lastTimestamp = maxOf(System.nanoTime(), lastTimestamp + 1)
        val frame = Frame(this, camera, lastTimestamp, geometryChanged)
        geometryChanged = false
        return frame
    }

    fun <T : Trackable> getAllTrackables(filterType: Class<T>): Collection<T> {
        val all = if (cfg.planeFindingMode == Config.PlaneFindingMode.DISABLED || trackingState == TrackingState.STOPPED)
            emptyList() else listOf(floor)
        return all.filter { filterType.isInstance(it) }.map { filterType.cast(it)!! }
    }

    fun createAnchor(pose: Pose): Anchor = Anchor(this, pose)
}
