/*
 * Builds the line art for each Sticker as a list of polylines, each FloatArray holding flat x, y
 * pairs centred on the origin, mostly within about ±0.5. Arcs and ellipses come from circle,
 * straight outlines from literal point lists, and closed outlines repeat their first point at the
 * end.
 */
package ua.norsaro.arspace.ar

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

object Stickers {
    /**
     * Samples seg + 1 points from a0 to a1 inclusive, so a full turn ends on its start; when a1 is
     * below a0 the points run clockwise.
     */
    private fun circle(cx: Float, cy: Float, r: Float, a0: Double = 0.0,
                       a1: Double = PI * 2, seg: Int = 40): FloatArray {
        val v = FloatArray((seg + 1) * 2)
        for (i in 0..seg) {
            val a = a0 + (a1 - a0) * i / seg
            v[i * 2] = cx + r * cos(a).toFloat()
            v[(i * 2) + 1] = cy + r * sin(a).toFloat()
        }
        return v
    }

    private fun poly(vararg xy: Float) = xy

    /**
     * Each branch's list passes the trailing filter, which drops any array with fewer than two
     * points.
     */
    fun shape(s: Sticker): List<FloatArray> = when (s) {
        // 61 points: i / 2 is the point index k, and th steps by 6 degrees. Dividing by 34 scales
        // the curve to about ±0.5; at k = 0, y = (13 − 5 − 2 − 1) / 34 + 0.05 ≈ 0.197.
        Sticker.HEART -> listOf(FloatArray(122) { i ->
            val th = PI * 2 * (i / 2) / 60
            val hx = 16 * sin(th) * sin(th) * sin(th)
            val hy = 13 * cos(th) - 5 * cos(2 * th) - 2 * cos(3 * th) -
                cos(4 * th)
            if (i % 2 == 0) ((hx / 34).toFloat())
            else ((hy / 34 + 0.05).toFloat())
        })
        // 11 points alternate radius 0.5 and 0.2 every 36 degrees from the top; point 10 lands on
        // the top tip again.
        Sticker.STAR -> listOf(FloatArray(22) { i ->
            val r = if ((i / 2) % 2 == 0) 0.5 else 0.2
            val a = PI / 2 + PI * 2 * (i / 2) / 10
            ((if (i % 2 == 0) cos(a) else sin(a)) * r).toFloat()
        })
        Sticker.SUN -> {
            val ray = ArrayList<FloatArray>()
            for (i in 0 until 12) {
                val a = PI * 2 * i / 12
                ray.add(poly((0.29 * cos(a)).toFloat(), (0.29 * sin(a)).toFloat(),
                    (0.46 * cos(a)).toFloat(), (0.46 * sin(a)).toFloat()))
            }
            listOf(circle(0f, 0f, 0.22f)) + ray
        }
        Sticker.FLOWER -> {
            val petal = ArrayList<FloatArray>()
            for (i in 0 until 6) {
                val a = PI * 2 * i / 6
                petal.add(circle((0.24 * cos(a)).toFloat(), (0.24 * sin(a)).toFloat(), 0.15f))
            }
            petal + listOf(circle(0f, 0f, 0.09f))
        }
        Sticker.SMILE -> listOf(
            circle(0f, 0f, 0.45f),
            circle(-0.15f, 0.12f, 0.05f),
            circle(0.15f, 0.12f, 0.05f),
            circle(0f, 0.02f, 0.26f, a0 = PI * 1.15, a1 = PI * 1.85, seg = 20),
        )
        // The + joins head arc and ear zigzag into one array, drawn as a single continuous line.
        Sticker.CAT -> listOf(
            circle(0f, -0.05f, 0.33f, -PI * 0.2, PI * 1.2, seg = 36) +
                poly(-0.3f, 0.12f, -0.3f, 0.42f, -0.1f, 0.25f,
                    0.1f, 0.25f, 0.3f, 0.42f, 0.3f, 0.12f),
            circle(-0.12f, 0f, 0.04f), circle(0.12f, 0f, 0.04f),
            poly(-0.04f, -0.1f, 0f, -0.14f, 0.04f, -0.1f),
            poly(-0.18f, -0.12f, -0.45f, -0.08f),
            poly(-0.18f, -0.16f, -0.45f, -0.20f),
            poly(0.18f, -0.12f, 0.45f, -0.08f),
            poly(0.18f, -0.16f, 0.45f, -0.20f),
        )
        // The arcs run with falling angles, and the last point (−0.24, −0.21) equals the first
        // arc's start at 1.5π, closing the outline.
        Sticker.CLOUD -> listOf(
            circle(-0.24f, -0.06f, 0.15f, PI * 1.5, PI * 0.5, seg = 16) +
                circle(-0.02f, 0.06f, 0.22f, PI, 0.1, seg = 22) +
                circle(0.24f, -0.06f, 0.15f, PI * 0.5, -PI * 0.5, seg = 16) +
                poly(-0.24f, -0.21f),
        )
        Sticker.LIGHTNING -> listOf(poly(
            0.08f, 0.50f, -0.20f, 0.02f, 0.02f, 0.02f,
            -0.10f, -0.50f, 0.22f, 0.06f, 0.00f, 0.06f, 0.08f, 0.50f))
        Sticker.ARROW -> listOf(
            poly(-0.45f, 0f, 0.40f, 0f),
            poly(0.18f, 0.20f, 0.42f, 0f, 0.18f, -0.20f),
        )
        Sticker.CROWN -> listOf(poly(
            -0.40f, -0.25f, -0.45f, 0.25f, -0.20f, 0.00f, 0.00f,
            0.32f, 0.20f, 0.00f, 0.45f, 0.25f, 0.40f, -0.25f, -0.40f, -0.25f))
        Sticker.NOTE -> listOf(
            circle(-0.18f, -0.30f, 0.12f),
            circle(0.22f, -0.22f, 0.12f),
            poly(-0.06f, -0.30f, -0.06f, 0.35f, 0.34f, 0.43f, 0.34f, -0.22f),
        )
        Sticker.MOON -> listOf(
            circle(0f, 0f, 0.42f, PI * 0.3, PI * 1.7, seg = 36) +
                circle(0.14f, 0f, 0.32f, PI * 1.62, PI * 0.38, seg = 30),
        )
        // An ellipse with radii 0.26 by 0.32 centred at y = 0.12 has its bottom at (0, −0.20),
        // where the string starts.
        Sticker.BALLOON -> listOf(
            FloatArray(82) { i ->
                val a = PI * 2 * (i / 2) / 40
                (if (i % 2 == 0) 0.26 * cos(a) else 0.12 + 0.32 * sin(a)).toFloat()
            },
            poly(0f, -0.20f, 0.04f, -0.30f, -0.04f, -0.38f, 0.03f, -0.50f),
        )
        Sticker.HOUSE -> listOf(
            poly(-0.35f, -0.45f, -0.35f, 0.05f, 0f, 0.40f, 0.35f, 0.05f,
                0.35f, -0.45f, -0.35f, -0.45f),
            poly(-0.08f, -0.45f, -0.08f, -0.15f, 0.08f, -0.15f, 0.08f, -0.45f),
            poly(0.15f, 0f, 0.27f, 0f, 0.27f, -0.12f, 0.15f, -0.12f, 0.15f, 0f),
        )
        Sticker.TREE -> listOf(
            poly(0f, 0.50f, -0.22f, 0.20f, -0.10f, 0.20f, -0.32f, -0.10f,
                -0.15f, -0.10f, -0.40f, -0.35f, 0.40f, -0.35f, 0.15f, -0.10f,
                0.32f, -0.10f, 0.10f, 0.20f, 0.22f, 0.20f, 0f, 0.50f),
            poly(-0.06f, -0.35f, -0.06f, -0.50f, 0.06f, -0.50f, 0.06f, -0.35f),
        )
        // 101 points over three turns, the radius growing linearly from 0 to 0.45; point 100 is
        // (0.45, 0).
        Sticker.SPIRAL -> listOf(FloatArray(202) { i ->
            val t = PI * 6 * (i / 2) / 100
            val r = 0.45 * (i / 2) / 100
            ((if (i % 2 == 0) cos(t) else sin(t)) * r).toFloat()
        })
        // Lemniscate with half-width 0.45: k = 0 gives (0.45, 0), k = 20 gives the centre crossing
        // (0, 0), and k = 80 closes the loop.
        Sticker.INFINITY -> listOf(FloatArray(162) { i ->
            val t = PI * 2 * (i / 2) / 80
            val den = 1 + sin(t) * sin(t)
            ((if (i % 2 == 0) cos(t) * 0.45 else sin(t) * 0.45 * cos(t)) / den).toFloat()
        })
        Sticker.PEACE -> listOf(
            circle(0f, 0f, 0.45f),
            poly(0f, 0.45f, 0f, -0.45f),
            poly(-0.32f, -0.32f, 0f, 0f, 0.32f, -0.32f),
        )
        Sticker.WAVE -> listOf(FloatArray(122) { i ->
            val x = -0.5 + (i / 2) / 60.0
            if (i % 2 == 0) x.toFloat() else (0.18 * sin(4 * PI * x)).toFloat()
        })
        Sticker.SPARKLE -> listOf(
            poly(0f, 0.45f, 0.06f, 0.06f, 0.45f, 0f, 0.06f, -0.06f,
                0f, -0.45f, -0.06f, -0.06f, -0.45f, 0f, -0.06f, 0.06f, 0f, 0.45f),
            poly(0.30f, 0.35f, 0.33f, 0.28f, 0.40f, 0.25f, 0.33f, 0.22f,
                0.30f, 0.15f, 0.27f, 0.22f, 0.20f, 0.25f, 0.27f, 0.28f, 0.30f, 0.35f),
        )
    }.filter { it.size >= 4 }

    /** Approximate bounding radius of a sticker's shape. */
    fun maxExtent(s: Sticker): Float =
        s.shape().maxOf { poly -> poly.maxOf { abs(it) } }
}
