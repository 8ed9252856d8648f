/*
 * Pure geometry helpers that work on flat float arrays of x,y,z triples: rotation about Y,
 * Ramer–Douglas–Peucker simplification, HSV and packed-RGB conversion, placing 2D outlines on a
 * plane, and cross product and normalization. toSets connects strokes to rendering: it groups
 * strokes by quantised width and brush, feeds each stroke's points through a BrushEmitter, and
 * collects the emitted six-float vertices of each group into one array.
 */
package ua.norsaro.arspace.ar

import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Чисте геометричне ядро (без Android):
 * поворот, спрощення, HSV, групування штрихів.
 */
object DrawMath {
    /** Поворот точок навколо осі Y. */
    fun rotateY(pts: FloatArray, angleRad: Float, stride: Int = 3): FloatArray {
        // Reads come from pts and writes go to out, so a rotated x never feeds into the new z; y
        // and any components past the third in each stride are copied unchanged.
        val c = cos(angleRad.toDouble()).toFloat()
        val s = sin(angleRad.toDouble()).toFloat()
        val out = pts.copyOf()
        var i = 0
        // A trailing group with fewer than three values is left as it is.
        while (i + 2 < out.size) {
            val x = pts[i]
            val z = pts[i + 2]
            out[i] = x * c - z * s
            out[i + 2] = x * s + z * c
            i += stride
        }
        return out
    }

    /** Упрощення Рамера–Дугласа–Пуккера для 3D-полілінії (FloatArray x,y,z × N). */
    fun simplify(pts: FloatArray, eps: Float): FloatArray {
        val n = pts.size / 3
        // With two or fewer points nothing can be removed, but a copy is still returned, as in
        // every other path.
        if (n <= 2) return pts.copyOf()
        val keep = BooleanArray(n)
        keep[0] = true
        keep[n - 1] = true
        // Ranges between kept indices are processed from a stack instead of by recursion; both
        // ends of every range are already marked as kept.
        val stack = ArrayDeque<Pair<Int, Int>>()
        stack.addLast(0 to n - 1)
        while (stack.isNotEmpty()) {
            val (a, b) = stack.removeLast()
            var maxD = 0f
            var idx = -1
            for (i in a + 1 until b) {
                val d = segDist(pts, i, a, b)
                if (d > maxD) {
                    maxD = d
                    idx = i
                }
            }
            // A range with no interior point leaves idx at -1 and is dropped, and so is one whose
            // farthest point lies within eps.
            if (idx >= 0 && maxD > eps) {
                keep[idx] = true
                stack.addLast(a to idx)
                stack.addLast(idx to b)
            }
        }
        var count = 0
        for (k in keep) if (k) count++
        val out = FloatArray(count * 3)
        var j = 0
        for (i in 0 until n) {
            if (keep[i]) {
                out[j++] = pts[i * 3]
                out[j++] = pts[i * 3 + 1]
                out[j++] = pts[i * 3 + 2]
            }
        }
        return out
    }

    /**
     * Gives the distance to the segment, not the infinite line, because t is clamped to [0,1]. For
     * a=(0,0,0), b=(2,0,0), p=(3,1,0): t=1.5 is clamped to 1, so the distance is √2. A degenerate
     * segment uses t=0, which is the distance to a.
     */
    private fun segDist(p: FloatArray, i: Int, a: Int, b: Int): Float {
        val ax = p[a * 3]
        val ay = p[a * 3 + 1]
        val az = p[a * 3 + 2]
        val bx = p[b * 3] - ax
        val by = p[b * 3 + 1] - ay
        val bz = p[b * 3 + 2] - az
        val px = p[i * 3] - ax
        val py = p[i * 3 + 1] - ay
        val pz = p[i * 3 + 2] - az
        val l2 = bx * bx + by * by + bz * bz
        val t = if (l2 < 1e-12f) 0f
        else ((px * bx + py * by + pz * bz) / l2).coerceIn(0f, 1f)
        val dx = px - bx * t
        val dy = py - by * t
        val dz = pz - bz * t
        return sqrt(dx * dx + dy * dy + dz * dz)
    }

    /** HSV→RGB. */
    fun hsv(h: Float, s: Float = 1f, v: Float = 1f): FloatArray {
        // The hue wraps into [0,1) even when negative, then maps onto six sectors: h=-0.25 gives
        // 0.75, then hh=4.5, i=4, f=0.5, and with s=v=1 the result is (0.5,0,1).
        val hh = ((h % 1f) + 1f) % 1f * 6f
        val i = hh.toInt()
        val f = hh - i
        val p = v * (1f - s)
        val q = v * (1f - s * f)
        val t = v * (1f - s * (1f - f))
        return when (i) {
            0 -> floatArrayOf(v, t, p)
            1 -> floatArrayOf(q, v, p)
            2 -> floatArrayOf(p, v, t)
            3 -> floatArrayOf(p, q, v)
            4 -> floatArrayOf(t, p, v)
            else -> floatArrayOf(v, p, q)
        }
    }

    /**
     * Alpha is ignored. For example, 0xFFFF6A00 gives (1, 106/255≈0.416, 0).
     */
    fun rgb(color: Int): FloatArray = floatArrayOf(
        (color shr 16 and 0xFF) / 255f,
        (color shr 8 and 0xFF) / 255f,
        (color and 0xFF) / 255f,
    )

    /**
     * Групує штрихи за шириною та пензлем; кожна непорожня група — один набір вершин.
     */
    fun toSets(strokes: List<Stroke>): List<StrokeSetData> {
        // Width is quantised to thousandths, so 0.0124 and 0.0121 both become 12 and share a
        // group, which reports width 0.012.
        data class Key(val q: Int, val brush: Brush)

        // Insertion order keeps the output groups in the order each key first appears.
        val groups = LinkedHashMap<Key, FloatArrayBuilder>()
        for (s in strokes) {
            val key = Key((s.width * 1000).roundToInt(), s.brush)
            val b = groups.getOrPut(key) { FloatArrayBuilder() }
            /**
             * Each stroke gets its own emitter, and all emitters of a group append to the same
             * shared builder.
             */
            val e = BrushEmitter(s.brush, s.width, s.color) { x, y, z, r, g, bl ->
                b.add(
                    x.toFloat(), y.toFloat(), z.toFloat(),
                    r.toFloat(), g.toFloat(), bl.toFloat(),
                )
            }
            var i = 0
            while (i + 2 < s.pts.size) {
                e.add(s.pts[i], s.pts[i + 1], s.pts[i + 2])
                i += 3
            }
        }
        // Groups whose strokes emitted no vertices are dropped.
        return groups.filter { it.value.size > 0 }.map { (k, b) ->
            StrokeSetData(k.q / 1000f, b.toArray(), k.brush)
        }
    }

    /**
     * 2D-контури (пари x,y) у 3D-площину: o — початок,
     * u, v — базис площини у світі.
     */
    fun placeShape(
        shape: List<FloatArray>, size: Float,
        o: FloatArray, u: FloatArray, v: FloatArray,
    ): List<FloatArray> = shape.map { unit ->
        val out = FloatArray(unit.size / 2 * 3)
        var i = 0
        var j = 0
        // Each (x,y) pair, scaled by size, becomes o+u·a+v·b. For example, (0.5,1) with size 2,
        // o=0, u=X and v=Y gives (1,2,0). An odd trailing value is ignored.
        while (j + 1 < unit.size) {
            val a = unit[j] * size
            val b = unit[j + 1] * size
            out[i] = o[0] + u[0] * a + v[0] * b
            out[i + 1] = o[1] + u[1] * a + v[1] * b
            out[i + 2] = o[2] + u[2] * a + v[2] * b
            j += 2
            i += 3
        }
        out
    }

    fun cross(a: FloatArray, b: FloatArray) = floatArrayOf(
        a[1] * b[2] - a[2] * b[1],
        a[2] * b[0] - a[0] * b[2],
        a[0] * b[1] - a[1] * b[0],
    )

    fun normalize(a: FloatArray): FloatArray {
        val l = sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2])
        // A near-zero vector is returned as the same array instance, not a copy.
        return if (l < 1e-6f) a else floatArrayOf(a[0] / l, a[1] / l, a[2] / l)
    }
}
