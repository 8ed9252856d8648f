// Stand-in for ARCore's com.google.ar.core.Camera and CameraIntrinsics (ARCore is not served by any
// registry here): a device held still at eye height, looking 30° down over the floor, with a
// 640x480 landscape sensor (focal length 500 px) shown scaled to fill the view.
package com.google.ar.core

import android.opengl.Matrix
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

class CameraIntrinsics internal constructor(
    val focalLength: FloatArray,
    val principalPoint: FloatArray,
    val imageDimensions: IntArray,
)

class Camera internal constructor(private val session: Session) {
    // display geometry, set through Session.setDisplayGeometry
    internal var rotation = 0
    internal var viewW = IMAGE_H
    internal var viewH = IMAGE_W

    val trackingState: TrackingState get() = session.trackingState
    val trackingFailureReason: TrackingFailureReason get() = TrackingFailureReason.NONE

    /** The camera with X right and Y up on the display. */
    val displayOrientedPose: Pose = Pose(
        floatArrayOf(0f, EYE_HEIGHT, 0f),
        floatArrayOf(sin(PITCH / 2f), 0f, 0f, cos(PITCH / 2f)),
    )

    /** The physical camera: X and Y along the sensor's rows and columns, rolled against the display. */
    val pose: Pose
        get() {
            val roll = Math.toRadians(-90.0 + 90.0 * rotation).toFloat()
            return displayOrientedPose.compose(
                Pose(FloatArray(3), floatArrayOf(0f, 0f, sin(roll / 2f), cos(roll / 2f)))
            )
        }

    val textureIntrinsics: CameraIntrinsics
        get() = CameraIntrinsics(
            floatArrayOf(FOCAL, FOCAL), floatArrayOf(IMAGE_W / 2f, IMAGE_H / 2f), intArrayOf(IMAGE_W, IMAGE_H)
        )

    fun getViewMatrix(viewMatrix: FloatArray, offset: Int) {
        displayOrientedPose.inverse().toMatrix(viewMatrix, offset)
    }

    fun getProjectionMatrix(dest: FloatArray, offset: Int, near: Float, far: Float) {
        Matrix.setIdentityM(dest, offset)
        dest[offset] = 2f * FOCAL / visibleW()
        dest[offset + 5] = 2f * FOCAL / visibleH()
        dest[offset + 10] = -(far + near) / (far - near)
        dest[offset + 11] = -1f
        dest[offset + 14] = -2f * far * near / (far - near)
        dest[offset + 15] = 0f
    }

    /** World-space origin and unit direction of the ray through view pixel ([x], [y]). */
    internal fun ray(x: Float, y: Float): Pair<FloatArray, FloatArray> {
        val cx = (2f * x / viewW - 1f) * visibleW() / (2f * FOCAL)
        val cy = (1f - 2f * y / viewH) * visibleH() / (2f * FOCAL)
        val p = displayOrientedPose
        val far = p.transformPoint(floatArrayOf(cx, cy, -1f))
        val o = floatArrayOf(p.tx(), p.ty(), p.tz())
        val d = FloatArray(3) { far[it] - o[it] }
        val len = sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2])
        for (i in 0 until 3) d[i] /= len
        return o to d
    }

    // The image turned upright for the display, then scaled to fill the view and centre-cropped.
    internal fun shownW() = if (rotation % 2 == 0) IMAGE_H else IMAGE_W
    internal fun shownH() = if (rotation % 2 == 0) IMAGE_W else IMAGE_H
    private fun fill() = max(viewW.toFloat() / shownW(), viewH.toFloat() / shownH())
    /** Width and height, in image pixels, of the part of the image the view shows. */
    private fun visibleW() = viewW / fill()
    private fun visibleH() = viewH / fill()

    /** Normalized view (u, v; origin top left) to normalized image (s, t). */
    internal fun viewToImage(u: Float, v: Float, out: FloatArray) {
        val a = 0.5f + (u - 0.5f) * visibleW() / shownW()
        val b = 0.5f + (v - 0.5f) * visibleH() / shownH()
        when (rotation and 3) {
            0 -> { out[0] = b; out[1] = 1f - a }
            1 -> { out[0] = a; out[1] = b }
            2 -> { out[0] = 1f - b; out[1] = a }
            else -> { out[0] = 1f - a; out[1] = 1f - b }
        }
    }

    /** Normalized image (s, t) to the normalized image turned upright for the display. */
    internal fun imageToUpright(s: Float, t: Float, out: FloatArray) {
        when (rotation and 3) {
            0 -> { out[0] = 1f - t; out[1] = s }
            1 -> { out[0] = s; out[1] = t }
            2 -> { out[0] = t; out[1] = 1f - s }
            else -> { out[0] = 1f - s; out[1] = 1f - t }
        }
    }

    internal fun imageToView(s: Float, t: Float, out: FloatArray) {
        imageToUpright(s, t, out)
        out[0] = 0.5f + (out[0] - 0.5f) * shownW() / visibleW()
        out[1] = 0.5f + (out[1] - 0.5f) * shownH() / visibleH()
    }

    internal companion object {
        const val IMAGE_W = 640
        const val IMAGE_H = 480
        const val FOCAL = 500f
        const val EYE_HEIGHT = 1.5f
        /** Rotation about X: the camera looks 30° below the horizon. */
        val PITCH = Math.toRadians(-30.0).toFloat()
    }
}
