// Stand-in for ML Kit's com.google.mlkit.vision.label.ImageLabeler (not served by any registry
// here): labels scored from the bitmap's colours and edges (sky above, greenery, water below,
// straight-edged grey masonry, wood, snow, blossom, plain walls), those at or over the threshold
// returned strongest first.
package com.google.mlkit.vision.label

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import kotlin.math.min

class ImageLabeler internal constructor(private val options: ImageLabelerOptions) {

    fun process(image: InputImage): Task<List<ImageLabel>> {
        val grid = PixelGrid.of(image, 48)
            ?: return Tasks.forException(IllegalArgumentException("only bitmap images are labeled"))
        return Tasks.forResult(label(grid).filter { it.confidence >= options.confidenceThreshold }
            .sortedByDescending { it.confidence })
    }

    private fun label(p: PixelGrid): List<ImageLabel> {
        val top = p.rows / 3; val half = p.rows / 2
        val edges = p.share { p.edge(it) > PixelGrid.EDGE }
        val straight = p.share { p.straightEdge(it) }
        val gray = p.share(test = p::isGray)
        fun score(base: Float, gain: Float, share: Float) = min(0.97f, base + gain * share)
        return listOf(
            ImageLabel("Sky", score(0.3f, 0.7f, p.share(0, top) { p.isBlue(it) || p.isWhite(it) && p.edge(it) < PixelGrid.EDGE })),
            ImageLabel("Plant", score(0.3f, 1.2f, p.share(test = p::isGreen))),
            ImageLabel("Water", score(0.3f, 0.9f, p.share(half, p.rows, p::isBlue))),
            ImageLabel("Building", min(0.97f, 0.15f + 0.3f * gray + min(0.5f, straight * 3f))),
            ImageLabel("Wood", score(0.3f, 1.0f, p.share(test = p::isBrown))),
            ImageLabel("Snow", score(0.3f, 0.8f, p.share(half, p.rows, p::isWhite))),
            ImageLabel("Flower", score(0.3f, 2.0f, p.share(test = p::isBlossom))),
            ImageLabel("Wall", score(0.3f, 0.6f, gray * (1f - min(1f, edges * 3f)))),
        )
    }
}
