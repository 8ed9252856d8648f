// Stand-in for ML Kit's com.google.mlkit.vision.objects.DetectedObject (not served by any registry
// here).
package com.google.mlkit.vision.objects

import android.graphics.Rect

class DetectedObject(val boundingBox: Rect, val labels: List<Label>) {
    class Label(val text: String, val confidence: Float)
}
