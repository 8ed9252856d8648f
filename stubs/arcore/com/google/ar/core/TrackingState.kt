// Stand-in for ARCore's com.google.ar.core.TrackingState and TrackingFailureReason (ARCore is not
// served by any registry here).
package com.google.ar.core

enum class TrackingState { TRACKING, PAUSED, STOPPED }

enum class TrackingFailureReason {
    NONE, BAD_STATE, INSUFFICIENT_LIGHT, EXCESSIVE_MOTION, INSUFFICIENT_FEATURES, CAMERA_UNAVAILABLE
}
