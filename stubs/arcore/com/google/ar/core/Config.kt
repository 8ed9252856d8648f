// Stand-in for ARCore's com.google.ar.core.Config (ARCore is not served by any registry here):
// the session settings the app sets; defaults as in ARCore.
package com.google.ar.core

class Config(@Suppress("UNUSED_PARAMETER") session: Session) {
    enum class UpdateMode { BLOCKING, LATEST_CAMERA_IMAGE }
    enum class PlaneFindingMode { DISABLED, HORIZONTAL, HORIZONTAL_AND_VERTICAL }
    enum class FocusMode { FIXED, AUTO }
    enum class LightEstimationMode { DISABLED, AMBIENT_INTENSITY }
    enum class InstantPlacementMode { DISABLED, LOCAL_Y_UP }
    enum class DepthMode { DISABLED, AUTOMATIC }
    /** Looked up by name through reflection (MainActivity.setArTorch). */
    enum class FlashMode { OFF, TORCH }

    var updateMode = UpdateMode.BLOCKING
    var planeFindingMode = PlaneFindingMode.HORIZONTAL
    var focusMode = FocusMode.FIXED
    var lightEstimationMode = LightEstimationMode.AMBIENT_INTENSITY
    var instantPlacementMode = InstantPlacementMode.DISABLED
    var depthMode = DepthMode.DISABLED
    var flashMode = FlashMode.OFF

    internal fun copyFor(session: Session) = Config(session).also {
        it.updateMode = updateMode; it.planeFindingMode = planeFindingMode; it.focusMode = focusMode
        it.lightEstimationMode = lightEstimationMode; it.instantPlacementMode = instantPlacementMode
        it.depthMode = depthMode; it.flashMode = flashMode
    }
}
