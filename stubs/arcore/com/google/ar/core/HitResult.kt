// Stand-in for ARCore's com.google.ar.core.HitResult (ARCore is not served by any registry here).
package com.google.ar.core

class HitResult internal constructor(
    private val session: Session,
    val hitPose: Pose,
    /** Metres from the camera to the hit. */
    val distance: Float,
    val trackable: Trackable,
) {
    fun createAnchor(): Anchor = session.createAnchor(hitPose)
}
