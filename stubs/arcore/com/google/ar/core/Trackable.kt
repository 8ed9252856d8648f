// Stand-in for ARCore's com.google.ar.core.Trackable, Plane, Point, DepthPoint and
// InstantPlacementPoint (ARCore is not served by any registry here). The stand-in device sees one
// horizontal floor plane; it reports no feature-point or depth hits.
package com.google.ar.core

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.abs

interface Trackable {
    val trackingState: TrackingState
}

/** A rectangular plane of [extentX] x [extentZ] metres around [centerPose]; its normal is the pose's Y axis. */
class Plane internal constructor(
    private val session: Session,
    val type: Type,
    val centerPose: Pose,
    val extentX: Float,
    val extentZ: Float,
) : Trackable {
    enum class Type { HORIZONTAL_UPWARD_FACING, VERTICAL }

    override val trackingState: TrackingState get() = session.trackingState
    val subsumedBy: Plane? get() = null

    /** Boundary as x,z pairs in the plane's local frame. */
    val polygon: FloatBuffer
        get() {
            val hx = extentX / 2f; val hz = extentZ / 2f
            val b = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            b.put(floatArrayOf(hx, hz, hx, -hz, -hx, -hz, -hx, hz)); b.rewind()
            return b
        }

    /** Whether [pose]'s position, projected onto the plane, lies inside the polygon. */
    fun isPoseInPolygon(pose: Pose): Boolean {
        val l = centerPose.inverse().transformPoint(floatArrayOf(pose.tx(), pose.ty(), pose.tz()))
        return abs(l[0]) <= extentX / 2f && abs(l[2]) <= extentZ / 2f
    }

    /** Distance along the ray to the plane's front side, or null when the ray misses it. */
    internal fun intersect(origin: FloatArray, dir: FloatArray): Float? {
        val n = centerPose.yAxis
        val denom = n[0] * dir[0] + n[1] * dir[1] + n[2] * dir[2]
        if (denom > -1e-6f) return null // parallel, or the back side
        val t = (n[0] * (centerPose.tx() - origin[0]) + n[1] * (centerPose.ty() - origin[1]) +
            n[2] * (centerPose.tz() - origin[2])) / denom
        return t.takeIf { it > 0f }
    }
}

class Point private constructor(private val session: Session) : Trackable {
    enum class OrientationMode { INITIALIZED_TO_IDENTITY, ESTIMATED_SURFACE_NORMAL }

    override val trackingState: TrackingState get() = session.trackingState
    val orientationMode: OrientationMode get() = OrientationMode.INITIALIZED_TO_IDENTITY
}

class DepthPoint private constructor(private val session: Session) : Trackable {
    override val trackingState: TrackingState get() = session.trackingState
}

/** A point placed at an assumed distance along a screen ray (Frame.hitTestInstantPlacement). */
class InstantPlacementPoint internal constructor(private val session: Session) : Trackable {
    override val trackingState: TrackingState get() = session.trackingState
}
