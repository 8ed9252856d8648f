// Stand-in for ML Kit's com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions (not served
// by any registry here).
package com.google.mlkit.vision.objects.defaults

class ObjectDetectorOptions private constructor(
    val detectorMode: Int,
    val multipleObjects: Boolean,
    val classification: Boolean,
) {
    class Builder {
        private var mode = STREAM_MODE
        private var multiple = false
        private var classify = false
        /**
         * This stub's detector never reads the mode, so both modes detect the same way; ML Kit's
         * stream mode also assigns tracking IDs.
         */
        fun setDetectorMode(detectorMode: Int) = apply { mode = detectorMode }
        fun enableMultipleObjects() = apply { multiple = true }
        fun enableClassification() = apply { classify = true }
        fun build() = ObjectDetectorOptions(mode, multiple, classify)
    }

    companion object {
        const val STREAM_MODE = 1
        const val SINGLE_IMAGE_MODE = 2
    }
}
