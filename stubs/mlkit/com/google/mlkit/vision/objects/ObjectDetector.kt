// Stand-in for ML Kit's com.google.mlkit.vision.objects.ObjectDetector (not served by any registry
// here): objects are the connected regions of cells that stand out from the background (the
// median colour of the border cells) by colour or by edges, largest first, at most five; with
// classification each gets one of ML Kit's coarse categories from its colour, size and shape.
package com.google.mlkit.vision.objects

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.PixelGrid
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions
import kotlin.math.min
import kotlin.math.sqrt

class ObjectDetector internal constructor(private val options: ObjectDetectorOptions) {

    fun process(image: InputImage): Task<List<DetectedObject>> {
        val grid = PixelGrid.of(image, 16)
            ?: return Tasks.forException(IllegalArgumentException("only bitmap images are processed"))
        return Tasks.forResult(detect(grid))
    }

    private fun detect(p: PixelGrid): List<DetectedObject> {
        val n = p.cols * p.rows
        val border = (0 until n).filter { it % p.cols == 0 || it % p.cols == p.cols - 1 || it < p.cols || it >= n - p.cols }
        fun median(c: FloatArray, at: List<Int>) = at.map { c[it] }.sorted()[at.size / 2]
        val br = median(p.r, border); val bg = median(p.g, border); val bb = median(p.b, border)
        val edgeCut = maxOf(PixelGrid.EDGE, 2f * median(FloatArray(n) { p.edge(it) }, (0 until n).toList()))
        val contrast = FloatArray(n) {
            sqrt((p.r[it] - br) * (p.r[it] - br) + (p.g[it] - bg) * (p.g[it] - bg) + (p.b[it] - bb) * (p.b[it] - bb))
        }
        val salient = BooleanArray(n) { contrast[it] > 0.2f || p.edge(it) > edgeCut }

        val seen = BooleanArray(n)
        val regions = mutableListOf<List<Int>>()
        for (start in 0 until n) {
            if (!salient[start] || seen[start]) continue
            val cells = mutableListOf(start); seen[start] = true
            var k = 0
            while (k < cells.size) {
                val c = cells[k++]; val x = c % p.cols; val y = c / p.cols
                for ((nx, ny) in listOf(x - 1 to y, x + 1 to y, x to y - 1, x to y + 1)) {
                    val j = ny * p.cols + nx
                    if (nx in 0 until p.cols && ny in 0 until p.rows && salient[j] && !seen[j]) { seen[j] = true; cells += j }
                }
            }
            // a single cell is noise; a region over most of the frame is the scene, not an object
            if (cells.size >= 2 && cells.size <= n * 0.7f) regions += cells
        }
        val w = p.bitmap.width; val h = p.bitmap.height
        return regions.sortedByDescending { it.size }
            .take(if (options.multipleObjects) 5 else 1)
            .map { cells ->
                val xs = cells.map { it % p.cols }; val ys = cells.map { it / p.cols }
                val box = Rect(
                    xs.min() * w / p.cols, ys.min() * h / p.rows,
                    (xs.max() + 1) * w / p.cols, (ys.max() + 1) * h / p.rows,
                )
                val conf = min(0.95f, 0.35f + cells.map { contrast[it] }.average().toFloat())
                DetectedObject(box, if (options.classification) listOf(DetectedObject.Label(category(p, cells, box, w * h), conf)) else emptyList())
            }
    }

    /** One of ML Kit's coarse categories. */
    private fun category(p: PixelGrid, cells: List<Int>, box: Rect, area: Int): String {
        fun share(test: (Int) -> Boolean) = cells.count(test).toFloat() / cells.size
        return when {
            share(p::isGreen) > 0.4f -> "Plant"
            box.width() * box.height() > area * 0.35f -> "Place"
            share(p::isWarm) > 0.4f -> "Food"
            box.height() > box.width() * 1.5f -> "Fashion good"
            else -> "Home good"
        }
    }
}
