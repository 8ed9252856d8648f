// Stand-in for ARCore's com.google.ar.core.Frame (ARCore is not served by any registry here): one
// update of the still device. Hit tests cast the real ray through the view pixel onto the floor.
// The camera image (YUV_420_888, 640x480) is the picture named by the system property arcore.camera,
// upright on the display; without it acquireCameraImage throws NotYetAvailableException. The depth
// maps (DEPTH16, 160x120) hold the millimetres along the view axis to the floor or the box (0 where
// a pixel's ray meets neither), with full confidence wherever there is depth.
package com.google.ar.core

import android.graphics.ImageFormat
import android.media.Image
import com.google.ar.core.exceptions.NotYetAvailableException
import java.nio.FloatBuffer
import kotlin.math.roundToInt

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

    fun acquireCameraImage(): Image {
        val w = Camera.IMAGE_W; val h = Camera.IMAGE_H
        val uw = camera.shownW(); val uh = camera.shownH()
        val pic = session.picture(uw, uh) ?: throw NotYetAvailableException()
        val y = ByteArray(w * h); val u = ByteArray(w * h / 4); val v = ByteArray(w * h / 4)
        val ab = FloatArray(2)
        for (py in 0 until h) for (px in 0 until w) {
            camera.imageToUpright((px + 0.5f) / w, (py + 0.5f) / h, ab)
            val c = pic[(ab[1] * uh).toInt() * uw + (ab[0] * uw).toInt()]
            val r = c shr 16 and 0xFF; val g = c shr 8 and 0xFF; val b = c and 0xFF
            y[py * w + px] = (0.299f * r + 0.587f * g + 0.114f * b).roundToInt().toByte()
            // chroma at half resolution, from the top left pixel of each 2x2 block
            if (px % 2 == 0 && py % 2 == 0) {
                val i = py / 2 * (w / 2) + px / 2
                u[i] = (128f - 0.168736f * r - 0.331264f * g + 0.5f * b).roundToInt().coerceIn(0, 255).toByte()
                v[i] = (128f + 0.5f * r - 0.418688f * g - 0.081312f * b).roundToInt().coerceIn(0, 255).toByte()
            }
        }
        return FrameImage(ImageFormat.YUV_420_888, w, h, timestamp,
            FrameImage.Plane(y, w, 1), FrameImage.Plane(u, w / 2, 1), FrameImage.Plane(v, w / 2, 1))
    }

    fun acquireDepthImage16Bits(): Image = depthImage(false)
    fun acquireRawDepthImage16Bits(): Image = depthImage(false)
    fun acquireRawDepthConfidenceImage(): Image = depthImage(true)

    /** Depth in millimetres, little-endian, through each pixel's ray as the camera's intrinsics
     *  give it; with [confidence], one byte a pixel: 255 where there is depth. */
    private fun depthImage(confidence: Boolean): Image {
        val pose = camera.pose
        val o = floatArrayOf(pose.tx(), pose.ty(), pose.tz())
        val f = Camera.FOCAL * DEPTH_W / Camera.IMAGE_W
        val bytes = ByteArray(DEPTH_W * DEPTH_H * if (confidence) 1 else 2)
        for (py in 0 until DEPTH_H) for (px in 0 until DEPTH_W) {
            // the camera looks along -Z with Y up, so a point t along d lies t in front of it
            val p = pose.transformPoint(floatArrayOf((px - DEPTH_W / 2f) / f, (DEPTH_H / 2f - py) / f, -1f))
            val mm = session.meet(o, FloatArray(3) { p[it] - o[it] })?.let { (it * 1000f).roundToInt() } ?: 0
            val i = py * DEPTH_W + px
            if (confidence) bytes[i] = if (mm > 0) 255.toByte() else 0
            else { bytes[2 * i] = mm.toByte(); bytes[2 * i + 1] = (mm shr 8).toByte() }
        }
        return if (confidence) FrameImage(ImageFormat.Y8, DEPTH_W, DEPTH_H, timestamp, FrameImage.Plane(bytes, DEPTH_W, 1))
        else FrameImage(ImageFormat.DEPTH16, DEPTH_W, DEPTH_H, timestamp, FrameImage.Plane(bytes, 2 * DEPTH_W, 2))
    }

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

    private companion object {
        const val DEPTH_W = 160
        const val DEPTH_H = 120
    }
}
