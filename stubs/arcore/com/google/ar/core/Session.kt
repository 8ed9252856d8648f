// Stand-in for ARCore's com.google.ar.core.Session (ARCore is not served by any registry here): a
// device held still at eye height (1.5 m) over one horizontal floor plane at y = 0, with a 30 cm box on
// it ahead. Frames track while the session is resumed. Its camera looks at the picture (PNG or JPEG)
// named by the system property arcore.camera (none without it); its depth sensor (Config.DepthMode
// AUTOMATIC) measures the floor and the box.
package com.google.ar.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.ar.core.exceptions.CameraNotAvailableException
import com.google.ar.core.exceptions.SessionPausedException
import java.io.File
import java.util.Random

class Session(@Suppress("UNUSED_PARAMETER") context: Context) {
    private var cfg = Config(this)
    private var resumed = false
    private var closed = false
    private var geometryChanged = true
    private val camera = Camera(this)
    private var lastTimestamp = 0L
    /** The last picture read: its file, width and ARGB pixels. */
    private var picture: Triple<String, Int, IntArray>? = null

    /** The floor: 10 x 10 m, reaching 2 m behind the camera and 8 m ahead. */
    private val floor = Plane(this, Plane.Type.HORIZONTAL_UPWARD_FACING, Pose.makeTranslation(0f, 0f, -3f), 10f, 10f)

    /** Features on the floor ahead, then on a 30 cm box standing where the view's centre meets the
     *  floor (so there is something to scan): x, y, z, confidence per point. */
    internal val featurePoints: FloatArray = Random(7).let { r ->
        FloatArray(4 * (96 + 48)).also {
            for (i in 0 until 96 + 48) {
                val box = i >= 96
                it[4 * i] = if (box) BOX_MIN[0] + r.nextFloat() * BOX else r.nextFloat() * 2.4f - 1.2f
                it[4 * i + 1] = if (box) 0.02f + r.nextFloat() * (BOX - 0.02f) else 0f
                it[4 * i + 2] = if (box) BOX_MIN[2] + r.nextFloat() * BOX else -1f - r.nextFloat() * 3.5f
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

    fun isDepthModeSupported(@Suppress("UNUSED_PARAMETER") mode: Config.DepthMode): Boolean = true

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

    /** How many [d]s along the ray from [o] it first meets the floor or the box; null when it meets neither. */
    internal fun meet(o: FloatArray, d: FloatArray): Float? {
        val onFloor = floor.intersect(o, d)?.takeIf { t ->
            floor.isPoseInPolygon(Pose.makeTranslation(o[0] + d[0] * t, o[1] + d[1] * t, o[2] + d[2] * t))
        }
        // the box's three pairs of faces: the ray is inside all three slabs from near to far
        var near = 0f; var far = Float.MAX_VALUE
        for (i in 0 until 3) {
            val a = (BOX_MIN[i] - o[i]) / d[i]; val b = (BOX_MIN[i] + BOX - o[i]) / d[i]
            near = maxOf(near, minOf(a, b)); far = minOf(far, maxOf(a, b))
        }
        return listOfNotNull(onFloor, near.takeIf { it <= far }).minOrNull()
    }

    /** The picture the camera looks at, scaled to [w] x [h] ARGB pixels; null when arcore.camera names none. */
    internal fun picture(w: Int, h: Int): IntArray? {
        val path = System.getProperty("arcore.camera") ?: return null
        picture?.let { (p, pw, px) -> if (p == path && pw == w) return px }
        val bytes = File(path).readBytes()
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        val px = IntArray(w * h)
        Bitmap.createScaledBitmap(bitmap, w, h, true).getPixels(px, 0, w, 0, 0, w, h)
        picture = Triple(path, w, px)
        return px
    }

    private companion object {
        /** The box's corner of least x, y and z, and its side; it stands where the view's centre meets the floor. */
        val BOX_MIN = floatArrayOf(-0.15f, 0f, -2.75f)
        const val BOX = 0.3f
    }
}
