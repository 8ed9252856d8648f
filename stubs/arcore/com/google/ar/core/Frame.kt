// Stand-in for ARCore's com.google.ar.core.Frame (ARCore is not served by any registry here): one
// update of the still device. Hit tests cast the real ray through the view pixel onto the floor;
// the device has no camera image or depth to give, so those acquires throw NotYetAvailableException.
package com.google.ar.core

import android.media.Image
import com.google.ar.core.exceptions.NotYetAvailableException
import java.nio.FloatBuffer

class Frame internal constructor(
    private val session: Session,
    val camera: Camera,
    /** Nanoseconds; never 0, the device always has a (virtual) camera frame. */
    val timestamp: Long,
    private val geometryChanged: Boolean,
) {
    fun hasDisplayGeometryChanged(): Boolean = geometryChanged

    fun transformCoordinates2d(
        inputCoordinates: Coordinates2d, inputVertices2d: FloatArray,
        outputCoordinates: Coordinates2d, outputVertices2d: FloatArray,
    ) {
        val st = FloatArray(2)
        for (i in 0 until minOf(inputVertices2d.size, outputVertices2d.size) / 2) {
            toImage(inputCoordinates, inputVertices2d[2 * i], inputVertices2d[2 * i + 1], st)
            fromImage(outputCoordinates, st[0], st[1], st)
            outputVertices2d[2 * i] = st[0]; outputVertices2d[2 * i + 1] = st[1]
        }
    }

    /** Reads and writes by absolute index from 0; the buffers' positions are left as they are. */
    fun transformCoordinates2d(
        inputCoordinates: Coordinates2d, inputVertices2d: FloatBuffer,
        outputCoordinates: Coordinates2d, outputVertices2d: FloatBuffer,
    ) {
        val n = minOf(inputVertices2d.limit(), outputVertices2d.limit()) and 1.inv()
        val inp = FloatArray(n) { inputVertices2d.get(it) }
        val out = FloatArray(n)
        transformCoordinates2d(inputCoordinates, inp, outputCoordinates, out)
        for (i in 0 until n) outputVertices2d.put(i, out[i])
    }

    /** Hits of the ray through view pixel ([xPx], [yPx]) with the tracked planes, nearest first. */
    fun hitTest(xPx: Float, yPx: Float): List<HitResult> {
        if (session.trackingState != TrackingState.TRACKING) return emptyList()
        val (o, d) = camera.ray(xPx, yPx)
        return session.getAllTrackables(Plane::class.java).mapNotNull { plane ->
            plane.intersect(o, d)?.let { t ->
                // the hit takes the plane's orientation, so its Y axis is the plane normal
                val hit = plane.centerPose.withTranslation(o[0] + d[0] * t, o[1] + d[1] * t, o[2] + d[2] * t)
                HitResult(session, hit, t, plane)
            }
        }.sortedBy { it.distance }
    }

    /** A point [approximateDistanceMeters] along the ray through the pixel, y up. */
    fun hitTestInstantPlacement(xPx: Float, yPx: Float, approximateDistanceMeters: Float): List<HitResult> {
        if (session.trackingState != TrackingState.TRACKING ||
            session.config.instantPlacementMode == Config.InstantPlacementMode.DISABLED) return emptyList()
        val (o, d) = camera.ray(xPx, yPx)
        val p = Pose.makeTranslation(
            o[0] + d[0] * approximateDistanceMeters, o[1] + d[1] * approximateDistanceMeters,
            o[2] + d[2] * approximateDistanceMeters,
        )
        return listOf(HitResult(session, p, approximateDistanceMeters, InstantPlacementPoint(session)))
    }

    fun acquireCameraImage(): Image = throw NotYetAvailableException()
    fun acquireDepthImage16Bits(): Image = throw NotYetAvailableException()
    fun acquireRawDepthImage16Bits(): Image = throw NotYetAvailableException()
    fun acquireRawDepthConfidenceImage(): Image = throw NotYetAvailableException()

    fun acquirePointCloud(): PointCloud = PointCloud(session.featurePoints)

    private fun toImage(c: Coordinates2d, x: Float, y: Float, out: FloatArray) = when (c) {
        Coordinates2d.VIEW -> camera.viewToImage(x / camera.viewW, y / camera.viewH, out)
        Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES -> camera.viewToImage((x + 1f) / 2f, (1f - y) / 2f, out)
        Coordinates2d.TEXTURE_NORMALIZED -> { out[0] = x; out[1] = y }
        Coordinates2d.IMAGE_PIXELS -> { out[0] = x / Camera.IMAGE_W; out[1] = y / Camera.IMAGE_H }
    }

    private fun fromImage(c: Coordinates2d, s: Float, t: Float, out: FloatArray) {
        when (c) {
            Coordinates2d.VIEW -> { camera.imageToView(s, t, out); out[0] *= camera.viewW; out[1] *= camera.viewH }
            Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES -> {
                camera.imageToView(s, t, out); out[0] = out[0] * 2f - 1f; out[1] = 1f - out[1] * 2f
            }
            Coordinates2d.TEXTURE_NORMALIZED -> { out[0] = s; out[1] = t }
            Coordinates2d.IMAGE_PIXELS -> { out[0] = s * Camera.IMAGE_W; out[1] = t * Camera.IMAGE_H }
        }
    }
}
