// Stand-in for ML Kit's com.google.mlkit.vision.label.ImageLabel (not served by any registry here).
package com.google.mlkit.vision.label

class ImageLabel(val text: String, val confidence: Float)
