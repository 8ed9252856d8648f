package ua.norsaro.arspace.ar

import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import android.graphics.Typeface

object Glyphs {
    /**
     * Type [text] and return it as polyline strokes centred at the origin, about 1 unit per line of text.
     * `x` grows to the right, `y` grows UP. A glyph is traced as its outline. Returns no strokes for blank input.
     *
     * Only the first [maxChars] characters and the first three non-empty lines are kept.
     */
    fun text(text: String, maxChars: Int = 40): List<FloatArray> {
        // The character cut happens before the split, so newlines count toward maxChars.
        val lines = text.trim().take(maxChars).split('\n').map { it.trim() }.filter { it.isNotEmpty() }.take(3)
        if (lines.isEmpty()) return emptyList()

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textSize = 100f                                 // path units; renormalised below
        }
        val linePath = Path()
        val glyphs = Path()
        val lineGap = 120f
        lines.forEachIndexed { i, line ->
            linePath.reset()
            // Each further line sits 120 path units lower, since path y grows downward.
            paint.getTextPath(line, 0, line.length, 0f, i * lineGap, linePath)
            glyphs.addPath(linePath)
        }

        // Centring uses the bounds of all lines together, so multi-line text is centred as one
        // block.
        val bounds = RectF().also { glyphs.computeBounds(it, true) }
        // With textSize 100, this brings a line to about one unit.
        val scale = 0.01f                                   // ≈1 unit tall once a capital is ~100 path units
        val cx = bounds.centerX()
        val cy = bounds.centerY()

        val result = ArrayList<FloatArray>()
        val pm = PathMeasure(glyphs, false)
        val pos = FloatArray(2)
        do {
            val length = pm.length
            // Inside do-while, continue still reaches nextContour(), so contours under one unit
            // are just dropped.
            if (length < 1f) continue
            // About one point per 3 path units, clamped to 4–600 segments. Example: length 300
            // gives 100 segments and 101 points.
            val n = (length / 3f).toInt().coerceIn(4, 600)
            val poly = FloatArray((n + 1) * 2)
            for (k in 0..n) {
                pm.getPosTan(length * k / n, pos, null)
                poly[k * 2] = (pos[0] - cx) * scale
                poly[k * 2 + 1] = -(pos[1] - cy) * scale   // screen-down → AR-up
            }
            result.add(poly)
        } while (pm.nextContour())
        return result
    }
}
