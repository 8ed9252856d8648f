// Stand-in for ARCore's com.google.ar.core.Anchor (ARCore is not served by any registry here):
// the stand-in device never drifts, so an anchor keeps the pose it was made with.
package com.google.ar.core

class Anchor internal constructor(private val session: Session, val pose: Pose) {
    private var detached = false

    val trackingState: TrackingState
        get() = if (detached) TrackingState.STOPPED else session.trackingState

    fun detach() { detached = true }
}
