// Stand-in for ML Kit's com.google.mlkit.vision.objects.ObjectDetection (not served by any registry
// here).
package com.google.mlkit.vision.objects

import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions

object ObjectDetection {
    @JvmStatic
    fun getClient(options: ObjectDetectorOptions): ObjectDetector = ObjectDetector(options)
}
