/*
 * Recognizes objects and scene labels in an AR snapshot on the device. analyze turns the
 * snapshot's YUV frame into a bitmap, runs a whole-image labeler and a multi-object detector on
 * it, then labels a crop of each detected box. Positions are converted back into view coordinates
 * with the scale returned alongside the bitmap. Both ML Kit clients are built lazily on first use
 * and reused on later calls, and Task.await lets their callbacks be awaited from coroutines.
 */
package ua.norsaro.arspace.ml

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.ImageLabel
import com.google.mlkit.vision.label.ImageLabeler
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import com.google.mlkit.vision.objects.ObjectDetection
import com.google.mlkit.vision.objects.ObjectDetector
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import ua.norsaro.arspace.ar.ArEvent
import ua.norsaro.arspace.data.Labels
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * On-device recognition via Google ML Kit.
 *
 * Two pipelines:
 *  1) Scene labeling  - labels for the whole image.
 *  2) Object extraction - ObjectDetection finds objects, each object's bounding box is cropped
 *     and the crop is labeled; the detector's own classification is the fallback.
 *
 * [Labels] maps the raw labels for display.
 */
class Recognizer {

    val objectsSupported = true

    private val detector: ObjectDetector by lazy {
        ObjectDetection.getClient(
            ObjectDetectorOptions.Builder()
                .setDetectorMode(ObjectDetectorOptions.SINGLE_IMAGE_MODE)
                .enableMultipleObjects()
                .enableClassification()
                .build()
        )
    }

    /**
     * This one labeler serves both the whole image and each crop. Labels below 0.5 confidence are
     * dropped.
     */
    private val labeler: ImageLabeler by lazy {
        ImageLabeling.getClient(
            ImageLabelerOptions.Builder().setConfidenceThreshold(0.5f).build()
        )
    }

    suspend fun analyze(snap: ArEvent.Snapshot): RecognitionResult = withContext(Dispatchers.Default) {
        val (bmp, scale) = snap.yuv.toViewBitmap(
            snap.viewToImage, snap.viewW, snap.viewH, 400
        )
        val input = InputImage.fromBitmap(bmp, 0)

        // A labeler failure propagates out of analyze, while a detector failure falls back to an
        // empty list. Sorting puts the most confident label first, which the fallback below relies
        // on.
        val labels: List<ImageLabel> = labeler.process(input).await().sortedByDescending { it.confidence }
        val detectedObjects = runCatching { detector.process(input).await() }.getOrDefault(emptyList())

        val found = mutableListOf<FoundObject>()
        // Only the first five detected objects are processed.
        for (obj in detectedObjects.take(5)) {
            val b = obj.boundingBox
            // Clamping keeps the crop inside the bitmap so createBitmap gets valid bounds. For
            // example, left 250 and width 100 on a 300-wide bitmap gives l=250 and w=min(100,
            // 50)=50.
            val l = b.left.coerceIn(0, bmp.width - 1)
            val t = b.top.coerceIn(0, bmp.height - 1)
            val w = b.width().coerceAtMost(bmp.width - l)
            val h = b.height().coerceAtMost(bmp.height - t)
            var rawLabel: String? = null
            var conf = 0f
            // Crops 24 pixels or smaller on either side are not labeled on their own.
            if (w > 24 && h > 24) {
                val crop = Bitmap.createBitmap(bmp, l, t, w, h)
                val cropLabels = runCatching {
                    labeler.process(InputImage.fromBitmap(crop, 0)).await()
                }.getOrDefault(emptyList())
                cropLabels.maxByOrNull { it.confidence }?.let { rawLabel = it.text; conf = it.confidence }
            }
            // If the crop yields no label, the detector's own most confident classification is
            // used.
            if (rawLabel == null) {
                obj.labels.maxByOrNull { it.confidence }?.let { rawLabel = it.text; conf = it.confidence }
            }
            // Objects with no label from either source are dropped. The center comes from the
            // unclamped box.
            rawLabel?.let { raw ->
                found += FoundObject(
                    label = Labels.ua(raw),
                    confidence = conf,
                    viewX = b.exactCenterX() * scale,
                    viewY = b.exactCenterY() * scale,
                    architectural = Labels.isArchitectural(raw),
                )
            }
        }

        // With no labeled objects, the top scene label is placed at the horizontal center, 45%
        // down the view.
        if (found.isEmpty() && labels.isNotEmpty()) {
            val top = labels.first()
            found += FoundObject(
                label = Labels.ua(top.text),
                confidence = top.confidence,
                viewX = snap.viewW / 2f,
                viewY = snap.viewH * 0.45f,
                architectural = Labels.isArchitectural(top.text),
            )
        }

        // One entry per label within each 60-unit cell of the view.
        val unique = found.distinctBy { "${it.label}${(it.viewX / 60).toInt()}${(it.viewY / 60).toInt()}" }

        // The architectural flag checks every scene label, not just the six returned.
        RecognitionResult(
            objects = unique,
            sceneLabels = labels.take(6).map { Labels.ua(it.text) to it.confidence },
            architectural = labels.any { Labels.isArchitectural(it.text) } || found.any { it.architectural },
        )
    }
}

private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
    addOnSuccessListener { cont.resume(it) }
    // A failure resumes the coroutine with the exception, which the runCatching wrappers turn into
    // an empty list.
    addOnFailureListener { cont.resumeWithException(it) }
}
