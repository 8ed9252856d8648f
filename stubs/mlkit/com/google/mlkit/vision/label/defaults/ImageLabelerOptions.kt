// Stand-in for ML Kit's com.google.mlkit.vision.label.defaults.ImageLabelerOptions (not served by
// any registry here).
package com.google.mlkit.vision.label.defaults

class ImageLabelerOptions private constructor(val confidenceThreshold: Float) {
    class Builder {
        private var threshold = 0.5f
        fun setConfidenceThreshold(confidenceThreshold: Float) = apply { threshold = confidenceThreshold }
        fun build() = ImageLabelerOptions(threshold)
    }
}
