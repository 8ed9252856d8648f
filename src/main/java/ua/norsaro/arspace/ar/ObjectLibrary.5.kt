package ua.norsaro.arspace.ar

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

object ObjectLibrary {

    // --- parametric meshes -------------------------------------------------------------

    private class MeshBuilder(seed: Int = 7) {
        private val pts = FloatArrayBuilder(48 * 1024)
        private val lns = FloatArrayBuilder(6 * 1024)
        private var rng = seed

        fun rnd(): Float {
            // Int overflow wraps silently, so this is a fixed sequence per seed. Every shape draws
            // from it in call order, so an added or removed rnd() call moves all later shapes.
            rng = rng * 1103515245 + 12345
            // Keeps bits 8..23, giving a value in [0,1] with both ends reachable.
            return ((rng ushr 8) and 0xFFFF) / 65535f
        }

        fun addPoint(x: Float, y: Float, z: Float, c: Int) {
            // c is ARGB and the alpha byte is ignored; each point takes six floats, position then
            // RGB.
            pts.add(x, y, z, ((c shr 16) and 255) / 255f, ((c shr 8) and 255) / 255f, (c and 255) / 255f)
        }

        fun line(x1: Float, y1: Float, z1: Float, x2: Float, y2: Float, z2: Float, c: Int, step: Float = 0.006f) {
            lns.add(x1, y1, z1, x2, y2, z2)
            val dx = x2 - x1; val dy = y2 - y1; val dz = z2 - z1
            // At least one step, so a zero-length line still adds two coincident points. For
            // example, a length of 0.06 at step 0.006 gives n = 10 and 11 points.
            val n = max(1, (sqrt(dx * dx + dy * dy + dz * dz) / step).toInt())
            for (i in 0..n) {
                val t = i.toFloat() / n
                addPoint(x1 + dx * t, y1 + dy * t, z1 + dz * t, c)
            }
        }

        /** Sample a parametric curve f(t) -> (x,y,z). */
        fun curve(n: Int, c: Int, withLines: Boolean = true, f: (Float) -> FloatArray) {
            var prev: FloatArray? = null
            for (i in 0..n) {
                val p = f(i.toFloat() / n)
                addPoint(p[0], p[1], p[2], c)
                if (withLines && prev != null) lns.add(prev[0], prev[1], prev[2], p[0], p[1], p[2])
                prev = p
            }
        }

        /** Ellipsoid surface; color(t) with t = y-normalized to [0,1]. */
        fun ellipsoid(cx: Float, cy: Float, cz: Float, rx: Float, ry: Float, rz: Float, n: Int, color: (Float) -> Int) {
            // The golden-angle spiral puts n points evenly on the surface without using rnd(), so
            // it leaves the random sequence untouched.
            val golden = Math.PI * (3.0 - sqrt(5.0))
            for (i in 0 until n) {
                // y runs from 1 - 1/n down to -1 + 1/n and never touches the poles.
                val y = 1f - (i + 0.5f) * 2f / n
                val r = sqrt(max(0f, 1f - y * y))
                val th = golden * i
                addPoint(cx + rx * r * cos(th).toFloat(), cy + ry * y,
                         cz + rz * r * sin(th).toFloat(), color((1f + y) / 2f))
            }
        }

        fun sphere(cx: Float, cy: Float, cz: Float, r: Float, n: Int, c: Int) = ellipsoid(cx, cy, cz, r, r, r, n) { c }

        /** Cylinder surface along +Y, with optional caps. */
        fun cylinder(cx: Float, y0: Float, cz: Float, r: Float, h: Float, n: Int, caps: Boolean = true, color: (Float) -> Int) {
            for (i in 0 until n) {
                val th = rnd() * (2 * Math.PI)
                val t = rnd()
                addPoint(cx + cos(th).toFloat() * r, y0 + h * t, cz + sin(th).toFloat() * r, color(t))
            }
            // Integer division: with n = 150, the top cap gets 30 points and the bottom 18.
            if (caps) { disc(cx, y0 + h, cz, r, n / 5, color(1f)); disc(cx, y0, cz, r, n / 8, color(0f)) }
        }

        /** Cone along +Y, apex at y0+h. */
        fun cone(cx: Float, y0: Float, cz: Float, r: Float, h: Float, n: Int, color: (Float) -> Int) {
            for (i in 0 until n) {
                val th = rnd() * (2 * Math.PI)
                // With t = 1 - sqrt(u), density falls linearly toward the apex, the same way the
                // circumference shrinks. This spreads points evenly over the cone's side.
                val t = 1f - sqrt(rnd())
                addPoint(cx + (1f - t) * r * cos(th).toFloat(), y0 + h * t, cz + (1f - t) * r * sin(th).toFloat(), color(t))
            }
        }

        fun disc(cx: Float, y: Float, cz: Float, r: Float, n: Int, c: Int) {
            for (i in 0 until n) {
                val th = rnd() * (2 * Math.PI)
                // sqrt keeps density even over the disc's area; a plain rnd() would crowd points
                // near the centre.
                val rr = sqrt(rnd()) * r
                addPoint(cx + cos(th).toFloat() * rr, y, cz + sin(th).toFloat() * rr, c)
            }
        }

        /**
         * Torus. [upright]=true: ring in the XY plane (wheel facing +Z).
         * [upright]=false: ring around the tube axis +Y (ring spun in the XZ plane).
         */
        fun torus(cx: Float, cy: Float, cz: Float, big: Float, small: Float, n: Int, upright: Boolean, color: (Float) -> Int) {
            for (i in 0 until n) {
                val u = rnd() * (2 * Math.PI)
                val v = rnd() * (2 * Math.PI)
                val rr = big + small * cos(v).toFloat()
                val a = cos(u).toFloat() * rr
                val b = sin(u).toFloat() * rr
                val h = sin(v).toFloat() * small
                if (upright) addPoint(cx + a, cy + b, cz + h, color(u.toFloat() / (2 * Math.PI).toFloat()))
                else addPoint(cx + a, cy + h, cz + b, color(u.toFloat() / (2 * Math.PI).toFloat()))
            }
        }

        /** Axis-aligned box: points on faces + edge lines. */
        fun box(
            cx: Float, y0: Float, cz: Float, w: Float, h: Float, d: Float, n: Int,
            c: Int, edges: Int = c
        ) {
            val areas = floatArrayOf(w * h, w * h, d * h, d * h, w * d, w * d)
            val total = areas.sum()
            for (f in 0 until 6) {
                // Counts are truncated per face, so the total can fall a few short of n. If every
                // area is zero, this is NaN, toInt() gives 0, and only the edge lines are drawn.
                val cnt = (n * areas[f] / total).toInt()
                for (i in 0 until cnt) {
                    val u = rnd() - 0.5f; val v = rnd() - 0.5f
                    when (f) {
                        0 -> { addPoint(cx + u * w, y0 + (0.5f + v) * h, cz - d / 2, c) }
                        1 -> { addPoint(cx + u * w, y0 + (0.5f + v) * h, cz + d / 2, c) }
                        2 -> { addPoint(cx - w / 2, y0 + (0.5f + v) * h, cz + u * d, c) }
                        3 -> { addPoint(cx + w / 2, y0 + (0.5f + v) * h, cz + u * d, c) }
                        4 -> { addPoint(cx + u * w, y0, cz + v * d, c) }
                        else -> { addPoint(cx + u * w, y0 + h, cz + v * d, c) }
                    }
                }
            }
            // edges
            val x0 = cx - w / 2; val x1 = cx + w / 2
            val z0 = cz - d / 2; val z1 = cz + d / 2
            val y1 = y0 + h
            // Four edges at the bottom and four at the top, then the four verticals: twelve in
            // all.
            for (ylev in floatArrayOf(y0, y1)) {
                line(x0, ylev, z0, x1, ylev, z0, edges); line(x1, ylev, z0, x1, ylev, z1, edges)
                line(x1, ylev, z1, x0, ylev, z1, edges); line(x0, ylev, z1, x0, ylev, z0, edges)
            }
            line(x0, y0, z0, x0, y1, z0, edges); line(x1, y0, z0, x1, y1, z0, edges)
            line(x1, y0, z1, x1, y1, z1, edges); line(x0, y0, z1, x0, y1, z1, edges)
        }

        /**
         * Extrude a 2D outline [(x,y)...] along Z into a slab of given depth.
         * c(t) with t = y of the point + 0.5, clamped to [0,1].
         */
        fun extrude(outline: FloatArray, depth: Float, layers: Int,
                    c: (Float) -> Int, fill: Int = 0) {
            for (ly in 0..layers) {
                val t = ly.toFloat() / layers * 2f - 1f            // -1..1
                // Only x is scaled. At the end layers t = ±1, so scale = sqrt(0.3), about 0.55.
                val scale = sqrt(max(0f, 1f - t * t * 0.7f))       // slight taper toward ends
                val z = t * depth / 2f
                // contour edges
                var i = 0
                // Consecutive pairs form an open polyline. The last point joins the first only if
                // the outline repeats it.
                while (i < outline.size - 3) {
                    val x1 = outline[i] * scale; val y1 = outline[i + 1]
                    val x2 = outline[i + 2] * scale; val y2 = outline[i + 3]
                    val len = sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1))
                    val n = max(1, (len / 0.008f).toInt())
                    for (k in 0 until n) {
                        val s = k.toFloat() / n
                        addPoint(x1 + (x2 - x1) * s, y1 + (y2 - y1) * s, z,
                                 c(((y1) + 0.5f).coerceIn(0f, 1f)))
                    }
                    i += 2
                }
            }
            // sparse interior fill on the two faces
            if (fill > 0) {
                val xs = FloatArray(outline.size / 2) { outline[it * 2] }
                val ys = FloatArray(outline.size / 2) { outline[it * 2 + 1] }
                val minX = xs.min(); val maxX = xs.max()
                val minY = ys.min(); val maxY = ys.max()
                // point-in-polygon ray casting for faces
                var placed = 0; var guard = 0
                // Rejection sampling inside the bounding box. The guard caps attempts at 6 × fill,
                // so fewer than fill points may be placed.
                while (placed < fill && guard < fill * 6) {
                    guard++
                    val px = minX + (maxX - minX) * rnd()
                    val py = minY + (maxY - minY) * rnd()
                    if (!inside(px, py, xs, ys)) continue
                    // Face points sit at 85% of the half-depth and are not tapered.
                    val fz = if (rnd() < 0.5f) -depth / 2 * 0.85f else depth / 2 * 0.85f
                    addPoint(px, py, fz, c(((py) + 0.5f).coerceIn(0f, 1f)))
                    placed++
                }
            }
        }

        /**
         * Even-odd ray casting. Starting j at the last vertex closes the polygon implicitly.
         */
        private fun inside(x: Float, y: Float, xs: FloatArray, ys: FloatArray): Boolean {
            var c = false
            var j = xs.size - 1
            for (i in xs.indices) {
                if (((ys[i] > y) != (ys[j] > y)) &&
                    (x < (xs[j] - xs[i]) * (y - ys[i]) / (ys[j] - ys[i]) + xs[i])) c = !c
                j = i
            }
            return c
        }

        /** Surface of revolution: r(t) radius at progress t along +Y, t=0 bottom. */
        fun lathe(cx: Float, y0: Float, cz: Float, h: Float, n: Int, r: (Float) -> Float, color: (Float) -> Int) {
            for (i in 0 until n) {
                // t is uniform along the height, not weighted by radius, so wide sections get
                // sparser.
                val t = rnd()
                val th = rnd() * (2 * Math.PI)
                val radius = r(t)
                addPoint(cx + cos(th).toFloat() * radius, y0 + h * t, cz + sin(th).toFloat() * radius, color(t))
            }
        }

        /** Points along a parametric tube: f(t) center + radius(t). */
        fun tube(n: Int, radius: (Float) -> Float, color: (Float) -> Int, f: (Float) -> FloatArray) {
            for (i in 0 until n) {
                val t = rnd()
                val c = f(t)
                // random point on a sphere of radius r around the center
                val u = rnd() * 2 - 1; val th = rnd() * (2 * Math.PI)
                val s = sqrt(max(0f, 1f - u * u)); val r = radius(t)
                addPoint(c[0] + r * s * cos(th).toFloat(), c[1] + r * u, c[2] + r * s * sin(th).toFloat(), color(t))
            }
        }

        /** Triangle surface. */
        fun tri(a: FloatArray, b: FloatArray, c: FloatArray, n: Int, color: Int) {
            for (i in 0 until n) {
                var u = rnd(); var v = rnd()
                // Points with u + v > 1 are mirrored back inside the triangle, so none are wasted
                // and the spread stays even.
                if (u + v > 1f) { u = 1f - u; v = 1f - v }
                addPoint(a[0] + (b[0] - a[0]) * u + (c[0] - a[0]) * v,
                         a[1] + (b[1] - a[1]) * u + (c[1] - a[1]) * v,
                         a[2] + (b[2] - a[2]) * u + (c[2] - a[2]) * v, color)
            }
        }

        /** Wheel: ring of points in the YZ plane around (cx,cy,cz) plus optional spokes (lines). */
        fun wheel(cx: Float, cy: Float, cz: Float, r: Float, n: Int, c: Int, spokes: Int = 0) {
            for (i in 0 until n) {
                val th = rnd() * (2 * Math.PI)
                // The rim has a thickness of ±6% of r along X.
                val thick = (rnd() - 0.5f) * r * 0.12f
                addPoint(cx + thick, cy + cos(th).toFloat() * r, cz + sin(th).toFloat() * r, c)
            }
            for (s in 0 until spokes) {
                val a = s * (2 * Math.PI) / spokes
                line(cx, cy, cz, cx, cy + cos(a).toFloat() * r, cz + sin(a).toFloat() * r, c)
            }
        }

        fun build(): HoloModel = HoloModel(pts.toArray(), lns.toArray())
    }

    private fun exp(v: Double): Double = Math.exp(v)

    // --- shared pieces -----------------------------------------------------------------

    private fun addBodyPoints(gold: Int, black: Int, white: Int, m: MeshBuilder) {
        for (i in 0 until 7000) {
            val v = m.rnd() * 2 - 1
            val ang = m.rnd() * (2 * Math.PI)
            // The factor (1 - 0.16v) makes the bottom (v = -1) 1.16× and the top 0.84× the base
            // radius 0.15.
            val r = sqrt(max(0f, 1f - v * v)) * 0.15f * (1f - 0.16f * v)
            val y = 0.21f + v * 0.2f
            val zig = abs(sin(8 * ang + v * 10.0)).toFloat()
            // Bands of width 0.25 in v, numbered 0..8.
            val stripe = ((1f + v) * 4f).toInt()
            // The gold equator band wins over the black poles, which win over the stripes.
            val c = when {
                abs(v) < 0.05f -> gold
                abs(v) > 0.9f -> black
                stripe % 2 == 0 -> if (zig > 0.72f) 0xFFFFD54F.toInt() else 0xFFC62828.toInt()
                else -> if (zig < 0.25f) white else black
            }
            m.addPoint(cos(ang).toFloat() * r, y, sin(ang).toFloat() * r, c)
        }
    }

    private fun addDetails(uaBlue: Int, white: Int, m: MeshBuilder) {
        m.ellipsoid(0f, 0.12f, 0f, 0.05f, 0.05f, 0.3f, 2500) { white }
        m.box(0f, 0.11f, 0.02f, 0.6f, 0.012f, 0.12f, 1200, 0xFFECEFF1.toInt(), 0xFF90A4AE.toInt())
        m.box(0f, 0.13f, -0.26f, 0.22f, 0.01f, 0.06f, 300, 0xFFECEFF1.toInt())
        m.tri(floatArrayOf(0f, 0.15f, -0.2f), floatArrayOf(0f, 0.26f, -0.3f),
            floatArrayOf(0f, 0.15f, -0.3f), 300, uaBlue)
        // Eight spheres at z = 0.18 down to -0.10, 0.04 apart.
        for (k in 0 until 8) m.sphere(0.048f, 0.13f, 0.18f - k * 0.04f, 0.008f, 15, 0xFF29B6F6.toInt())
        for (s in listOf(-1f, 1f)) m.cylinder(s * 0.16f, 0.08f, 0.02f, 0.025f, 0.03f, 150, true, one(0xFFB0BEC5))
    }

}
