/*
 * Builds a catalogue of procedural point-cloud models grouped into named categories, and also
 * lists the motion modes offered for placed objects. buildList registers each entry with an id,
 * title, emoji, category, a float, a colour and an Anim. For entries registered through add, the
 * build lambda runs a fresh MeshBuilder seeded from id.hashCode(), so the same id reproduces the
 * same points every time it is built. items is filled lazily on first access, get scans it by id,
 * and model builds an entry's HoloModel once and keeps it in a ConcurrentHashMap. MeshBuilder
 * turns shape calls into two float buffers, coloured points and line segments, which build() hands
 * to HoloModel.
 */
package ua.norsaro.arspace.ar

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

// "Alive" motions offered for placed objects, with their display labels.
val ALIVE_MODES: List<Pair<Anim, String>> = listOf(
    Anim.NONE to "Нерухомо",
    Anim.HOVER to "Парить",
    Anim.SPIN to "Крутиться",
    Anim.BREATHE to "Дихає",
    Anim.JUMP to "Стрибає",
    Anim.PADDLE to "Гуляє",
)

/**
 * Matches the name case-insensitively against the non-NONE entries of ALIVE_MODES only. A null,
 * unknown or "none" name gives Anim.NONE, and so does any Anim missing from that list. For example
 * "spin" gives SPIN, but "swim" gives NONE because SWIM is not listed there.
 */
fun aliveAnim(name: String?): Anim =
    ALIVE_MODES.firstOrNull { it.first != Anim.NONE && it.first.name.equals(name, true) }?.first ?: Anim.NONE

/** Процедурна бібліотека об'єктів: символи, природа, космос, архітектура, фігури, свято, живі істоти. */
object ObjectLibrary {

    /**
     * Every cat string passed to add and to the holo entries below matches one of these labels
     * exactly, so renaming a label here means renaming it at each of those entries too.
     */
    val categories = listOf(
        "Живі істоти", "Україна", "Символи", "Природа", "Космос",
        "Архітектура", "Фігури", "Свято", "Транспорт", "Їжа",
    )

    /**
     * Kotlin's default lazy mode is synchronized, so concurrent first readers all wait for the
     * single buildList run and then share its result.
     */
    val items: List<LibItem> by lazy { buildList() }
    /**
     * Linear scan that returns the first entry with this id, or null. If two entries ever shared
     * an id, the one added earlier would win.
     */
    fun get(id: String): LibItem? = items.firstOrNull { it.id == id }

    /**
     * Built models keyed by library id. Nothing here removes entries, so each generated model is
     * kept for the life of the object.
     */
    private val cache = ConcurrentHashMap<String, HoloModel>()

    /**
     * A cache hit returns immediately. On a miss the LibItem is looked up and built, and the
     * result is stored. Unknown ids return null and leave the cache unchanged. Two callers missing
     * on the same id at once can each build the model, and the later put replaces the earlier
     * value.
     */
    fun model(id: String): HoloModel? {
        cache[id]?.let { return it }
        val model = get(id)?.build() ?: return null
        cache[id] = model
        return model
    }

    /** Two-color gradient. */
    private fun grad(a: Int, b: Int) = { t: Float ->
        val tt = t.coerceIn(0f, 1f)
        fun ch(sh: Int) = (a shr sh and 0xFF) + (((b shr sh and 0xFF) - (a shr sh and 0xFF)) * tt)
        (0xFF shl 24) or (ch(16).toInt() shl 16) or (ch(8).toInt() shl 8) or ch(0).toInt()
    }

    /**
     * Turns a hue-like parameter into an opaque ARGB int. DrawMath.hsv supplies three components,
     * each is multiplied by 255 and truncated into its byte, and alpha is fixed at 0xFF.
     */
    private fun rainbow(t: Float): Int {
        val (r, g, b) = DrawMath.hsv(t)
        return (0xFF shl 24) or
                ((r * 255).toInt() shl 16) or
                ((g * 255).toInt() shl 8) or
                (b * 255).toInt()
    }

    /**
     * Constant colour function for builder calls that expect (Float) -> Int. The Long literal is
     * narrowed with toInt, which keeps the low 32 bits, so a literal such as 0xFF1DE9B6 becomes
     * the ARGB int with the same bits.
     */
    private fun one(c: Long): (Float) -> Int = { c.toInt() }

    /**
     * Uses only the first polygon of the sticker's shape, a flat array of x,y pairs. It returns a
     * copy moved up so that its lowest y is 0, then scaled by size. Example: [0, -0.5, 1, 0.5]
     * with size 2 gives [0, 0, 2, 2]. The polygon must hold at least one pair, because minOf
     * throws on an empty range.
     */
    private fun stickerOutline(s: Sticker, size: Float): FloatArray {
        // shift so the polygon sits on y>=0, scale by size
        val poly = s.shape().first()
        val minY = (1 until poly.size step 2).minOf { poly[it] }
        return FloatArray(poly.size) { i ->
            val v = if (i % 2 == 0) poly[i] else poly[i] - minY
            v * size
        }
    }

    /**
     * Entries are appended in a fixed order, first by the add calls here and then by more, and
     * that order is the order of items.
     */
    private fun buildList(): List<LibItem> {
        val out = ArrayList<LibItem>()

        // grad(a, b) returns a function of t that clamps t to [0, 1] and linearly blends the bytes
        // at shifts 16, 8 and 0 from a to b, forcing alpha to 0xFF. Example: from 0xFF000000 to
        // 0xFFFFFFFF at t = 0.5, each byte becomes 127.5, truncated to 127, giving 0xFF7F7F7F.
        // Here the outline is extruded 0.35 deep over 11 slices, with 4000 fill points.
        add(out, "heart", "Серце", "❤️", "Символи", 0.5f, 0xFFFF5C8A) { m ->
            m.extrude(stickerOutline(Sticker.HEART, 1f), 0.35f, 10, grad(0xFFFF1744.toInt(), 0xFFFF80AB.toInt()), 4000)
        }
        add(out, "star", "Зірка", "⭐", "Символи", 0.5f, 0xFFFFE066) { m ->
            m.extrude(stickerOutline(Sticker.STAR, 1f), 0.25f, 8, grad(0xFFFFB300.toInt(), 0xFFFFF59D.toInt()), 3500)
        }
        add(out, "sparkle", "Іскра", "✨", "Символи", 0.5f, 0xFFB388FF) { m ->
            m.extrude(stickerOutline(Sticker.SPARKLE, 1f), 0.15f, 6, grad(0xFF7C4DFF.toInt(), 0xFFE1BEE7.toInt()), 2000)
        }
        add(out, "lightning", "Блискавка", "⚡", "Символи", 0.6f, 0xFFFFEA00) { m ->
            m.extrude(stickerOutline(Sticker.LIGHTNING, 1f), 0.15f, 6, grad(0xFFFFD600.toInt(), 0xFFFFFFFF.toInt()), 2500)
        }
        // An upright ring of radius 0.45 centred at y 0.5, a vertical line through it, and two
        // lines from the centre down to (±0.32, 0.18), all in the z = 0 plane.
        add(out, "peace", "Знак миру", "☮️", "Символи", 0.5f, 0xFF64FFDA) { m ->
            m.torus(0f, 0.5f, 0f, 0.45f, 0.04f, 5000, true, one(0xFF1DE9B6))
            m.line(0f, 0.05f, 0f, 0f, 0.95f, 0f, 0xFF1DE9B6.toInt())
            m.line(0f, 0.5f, 0f, -0.32f, 0.18f, 0f, 0xFF1DE9B6.toInt())
            m.line(0f, 0.5f, 0f, 0.32f, 0.18f, 0f, 0xFF1DE9B6.toInt())
        }
        // Samples the lemniscate x = 0.5·cos t/(1+sin²t), y = 0.5·sin t·cos t/(1+sin²t) and lifts
        // it by 0.3. Each sample is pushed off the curve by 0.05·(cos a, sin a, sin a) with a
        // random a, and its hue is t/2π. At t = 0 the point lies on the curve at (0.5, 0.3, 0)
        // before that offset.
        add(out, "infinity", "Нескінченність", "♾️", "Символи", 0.35f, 0xFF40C4FF) { m ->
            for (i in 0 until 3000) {
                val t = m.rnd() * 2 * PI
                val denom = 1 + sin(t) * sin(t)
                val x = cos(t) * 0.5 / denom
                val y = sin(t) * 0.5 * cos(t) / denom
                val ang = m.rnd() * 2 * PI
                m.p((cos(ang) * 0.05 + x).toFloat(), (y + 0.3 + sin(ang) * 0.05).toFloat(), (sin(ang) * 0.05).toFloat(),
                    rainbow(t.toFloat() / (2 * PI).toFloat()))
            }
        }
        add(out, "smile", "Смайлик", "😊", "Символи", 0.5f, 0xFFFFD54F) { m ->
            m.sphere(0f, 0.5f, 0f, 0.45f, 6000, 0xFFFFD54F.toInt())
            m.sphere(-0.15f, 0.62f, 0.4f, 0.06f, 300, 0xFF3E2723.toInt())
            m.sphere(0.15f, 0.62f, 0.4f, 0.06f, 300, 0xFF3E2723.toInt())
            // The mouth angle runs from 1.15π to 1.85π, where sine is negative, so the arc hangs
            // below y 0.48. At t = 0.5 the angle is 1.5π and the point is (0, 0.23, 0.42).
            m.curve(40, 0xFFD84315.toInt()) { t ->
                val a = (1.15 + t * 0.7) * PI
                floatArrayOf((cos(a) * 0.25).toFloat(), (0.48 + sin(a) * 0.25).toFloat(), 0.42f)
            }
        }

        // A trunk without caps up to y 0.6, then a main ellipsoid and a smaller offset one. An
        // ellipsoid's colour goes from grad's first colour at its bottom to the second at its top.
        add(out, "tree", "Дерево", "🌳", "Природа", 1.8f, 0xFF69F0AE) { m ->
            m.cylinder(0f, 0f, 0f, 0.07f, 0.6f, 1200, false, one(0xFF6D4C41))
            m.ellipsoid(0f, 0.95f, 0f, 0.45f, 0.42f, 0.45f, 6000, grad(0xFF1B5E20.toInt(), 0xFF76FF03.toInt()))
            m.ellipsoid(0.25f, 0.8f, 0.1f, 0.25f, 0.22f, 0.25f, 1500, grad(0xFF2E7D32.toInt(), 0xFFB2FF59.toInt()))
        }
        // Four cones at base heights 0.25, 0.47, 0.69 and 0.91, with radii 0.42, 0.34, 0.26 and
        // 0.18. Each cone is 0.45 tall, so each one overlaps the next.
        add(out, "pine", "Смерека", "🌲", "Природа", 2.0f, 0xFF00E676) { m ->
            m.cylinder(0f, 0f, 0f, 0.06f, 0.3f, 600, false, one(0xFF5D4037))
            for (k in 0 until 4) {
                val y = 0.25f + k * 0.22f
                m.cone(0f, y, 0f, 0.42f - k * 0.08f, 0.45f, 2200, grad(0xFF1B5E20.toInt(), 0xFF00E676.toInt()))
            }
        }
        add(out, "sakura", "Сакура", "🌸", "Природа", 1.8f, 0xFFFF80AB) { m ->
            m.cylinder(0f, 0f, 0f, 0.06f, 0.55f, 1000, false, one(0xFF4E342E))
            m.curve(20, 0xFF4E342E.toInt()) { t -> floatArrayOf(0.35f * t, 0.5f + 0.35f * t, 0f) }
            m.curve(20, 0xFF4E342E.toInt()) { t -> floatArrayOf(-0.3f * t, 0.5f + 0.3f * t, 0.1f * t) }
            m.ellipsoid(0f, 1f, 0f, 0.55f, 0.35f, 0.5f, 7000, grad(0xFFF48FB1.toInt(), 0xFFFFFFFF.toInt()))
        }
        // The stem's x wobbles by 0.03·sin(6t) as it rises to 0.55. Six small ellipsoids sit at
        // 60° steps on a circle of radius 0.1 at y 0.6, around a centre sphere.
        add(out, "flower", "Квітка", "🌷", "Природа", 0.6f, 0xFFFF4081) { m ->
            m.curve(40, 0xFF2E7D32.toInt()) { t -> floatArrayOf(0.03f * sin(6 * t).toFloat(), 0.55f * t, 0f) }
            for (k in 0 until 6) {
                val a = 2 * PI * k / 6
                m.ellipsoid((cos(a) * 0.1).toFloat(), 0.6f, (sin(a) * 0.1).toFloat(), 0.08f, 0.04f, 0.08f,
                    500, grad(0xFFE91E63.toInt(), 0xFFFF80AB.toInt()))
            }
            m.sphere(0f, 0.6f, 0f, 0.05f, 300, 0xFFFFEB3B.toInt())
            m.ellipsoid(0.08f, 0.25f, 0f, 0.1f, 0.02f, 0.04f, 300, one(0xFF43A047))
        }
        // Twenty-four flat ellipsoids sit at 15° steps on a circle of radius 0.2 around (0, 1.2)
        // in the z = 0 plane. A thin disc-like ellipsoid covers their centre, slightly in front at
        // z 0.01.
        add(out, "sunflower", "Соняшник", "🌻", "Природа", 1.4f, 0xFFFFD600) { m ->
            m.cylinder(0f, 0f, 0f, 0.025f, 1.1f, 900, false, one(0xFF2E7D32))
            for (k in 0 until 24) {
                val a = 2 * PI * k / 24
                m.ellipsoid((cos(a) * 0.2).toFloat(), (1.2 + sin(a) * 0.2).toFloat(), 0f, 0.07f, 0.07f, 0.02f,
                    150, one(0xFFFFD600))
            }
            m.ellipsoid(0f, 1.2f, 0.01f, 0.12f, 0.12f, 0.03f, 1200, one(0xFF4E342E))
            m.ellipsoid(0.12f, 0.6f, 0f, 0.14f, 0.03f, 0.07f, 400, one(0xFF43A047))
        }
        add(out, "mushroom", "Грибочок", "🍄", "Природа", 0.4f, 0xFFFF5252) { m ->
            m.cylinder(0f, 0f, 0f, 0.08f, 0.22f, 1200, false, one(0xFFFFF3E0))
            // Points go on an upper hemisphere of radius 0.25, flattened to 0.16 high and starting
            // at y 0.22. Taking sqrt of rnd pushes ph toward π/2, so samples crowd toward the top.
            // About 12% of the points take the second colour, because rnd() < 0.12 picks it.
            for (i in 0 until 4500) {
                val ang = m.rnd() * 2 * PI
                val ph = sqrt(m.rnd().toDouble()) * (PI / 2)
                val x = (cos(ph) * 0.25 * cos(ang)).toFloat()
                val z = (cos(ph) * 0.25 * sin(ang)).toFloat()
                val y = (0.22 + sin(ph) * 0.16).toFloat()
                m.p(x, y, z, if (m.rnd() < 0.12f) 0xFFFFFFFF.toInt() else 0xFFE53935.toInt())
            }
        }
        // The body and the side cylinder are joined by a short line at y 0.35. The last, wider
        // cylinder fills y 0 to 0.12, directly under the body, which starts at 0.12.
        add(out, "cactus", "Кактус", "🌵", "Природа", 0.8f, 0xFF76FF03) { m ->
            m.cylinder(0f, 0.12f, 0f, 0.1f, 0.6f, 2500, true, grad(0xFF2E7D32.toInt(), 0xFF76FF03.toInt()))
            m.cylinder(0.18f, 0.35f, 0f, 0.06f, 0.25f, 800, true, one(0xFF43A047))
            m.line(0.1f, 0.35f, 0f, 0.18f, 0.35f, 0f, 0xFF43A047.toInt())
            m.cylinder(0f, 0f, 0f, 0.16f, 0.12f, 1200, true, one(0xFFD84315))
        }
        add(out, "cloud", "Хмаринка", "☁️", "Природа", 0.4f, 0xFFE3F2FD) { m ->
            val parts = listOf(Triple(-0.25f, 0.2f, 0.18f), Triple(0f, 0.28f, 0.24f),
                Triple(0.25f, 0.2f, 0.18f), Triple(0.1f, 0.15f, 0.16f))
            // Four ellipsoids in the z = 0 plane, each with its y radius at 0.85 of its x and z
            // radius, and 1800 points each.
            for ((cx, cy, r) in parts) {
                m.ellipsoid(cx, cy, 0f, r, r * 0.85f, r, 1800) { 0xFFF5F9FF.toInt() }
            }
        }
        // Seven bands with radii from 0.9 down to 0.54 in steps of 0.06, with hue band/7. Each
        // band gets 1300 points on its upper half-circle (angle 0..π), with z jitter of ±0.025.
        add(out, "rainbow", "Веселка", "🌈", "Природа", 0.8f, 0xFFFFFFFF) { m ->
            for (band in 0 until 7) {
                val r = 0.9f - band * 0.06f
                val c = rainbow(band / 7f)
                for (i in 0 until 1300) {
                    val a = m.rnd() * PI
                    m.p((r * cos(a)).toFloat(), (r * sin(a)).toFloat(), ((m.rnd() - 0.5f) * 0.05f).toFloat(), c)
                }
            }
        }

        // A polar curve r(t) = e^{cos t} − 2cos 4t + sin⁵(t/12), scaled by 0.07 and centred at y
        // 0.25. z = 0.4·|x| bends the outer parts toward the viewer, and the hue rises with |x|.
        // The final line is a central vertical segment.
        add(out, "butterfly", "Метелик", "🦋", "Живі істоти", 0.4f, 0xFF40C4FF, Anim.FLUTTER) { m ->
            for (i in 0 until 5000) {
                val t = m.rnd() * 2 * PI
                // exp resolves to the private Math.exp wrapper near the end of this object, since
                // kotlin.math.exp is not imported. The sqrt(rnd) factor spreads points evenly by
                // area inside each radius rather than only along the outline.
                val r = (exp(cos(t)) - 2 * cos(4 * t) + sin(t / 12).pow(5)) * 0.07 * sqrt(m.rnd().toDouble())
                val x = (sin(t) * r).toFloat()
                val y = (cos(t) * r + 0.25).toFloat()
                m.p(x, y, (abs(x) * 0.4f), rainbow(0.55f + abs(x) * 1.2f))
            }
            m.line(0f, 0.12f, 0f, 0f, 0.36f, 0f, 0xFF212121.toInt())
        }
        add(out, "planet", "Планета з кільцем", "🪐", "Космос", 0.7f, 0xFFFFCC80, Anim.SPIN) { m ->
            m.sphere(0f, 0.35f, 0f, 0.25f, 5000, 0xFFFFB74D.toInt())
            m.torus(0f, 0.35f, 0f, 0.42f, 0.06f, 3000, false, grad(0xFFFFE0B2.toInt(), 0xFFA1887F.toInt()))
        }
        // A Fibonacci sphere written inline: y steps evenly from near 1 to near −1 and the angle
        // advances by π(3−√5) per point. The unit sphere is then scaled to radius 0.3 and raised
        // so that it rests on y 0.
        add(out, "earth", "Земля", "🌍", "Космос", 0.6f, 0xFF40C4FF, Anim.SPIN) { m ->
            val golden = PI * (3 - sqrt(5.0))
            val n = 7000
            for (i in 0 until n) {
                val y = 1f - 2f * (i + 0.5f) / n
                val r = sqrt(max(0f, 1 - y * y))
                val ang = golden * i
                val x = cos(ang).toFloat() * r
                val z = sin(ang).toFloat() * r
                // A trig pattern on the unit coordinates decides land versus sea. Points with |y|
                // > 0.85 override both, so the first sample (y ≈ 0.99986) always gets the cap
                // colour.
                val land = (sin(5 * x + 1f) * cos(4 * z) + sin(6 * y) * 0.6f) > 0.35f
                m.p(x * 0.3f, 0.3f + y * 0.3f, z * 0.3f,
                    when {
                        abs(y) > 0.85f -> 0xFFFFFFFF.toInt()
                        land -> 0xFF43A047.toInt()
                        else -> 0xFF1E88E5.toInt()
                    })
            }
        }
        // ph is uniform in −π/2..π/2, which places more points per area near the poles. The radius
        // is 0.25, and the body sits on y 0 after the 0.25 lift.
        add(out, "moon", "Місяць", "🌙", "Космос", 0.5f, 0xFFFFF9C4) { m ->
            for (i in 0 until 5000) {
                val ang = m.rnd() * 2 * PI
                val ph = (m.rnd() - 0.5f) * PI
                val x = (cos(ph) * 0.25 * cos(ang)).toFloat()
                val z = (cos(ph) * 0.25 * sin(ang)).toFloat()
                val y = (sin(ph) * 0.25).toFloat()
                // Drops samples within √0.05 ≈ 0.224 of (0.12, 0, 0), measured before the y lift.
                // This carves a bite out of one side, so fewer than 5000 points remain.
                if ((x - 0.12f) * (x - 0.12f) + y * y + z * z < 0.05f) continue
                m.p(x, 0.25f + y, z, 0xFFFFF59D.toInt())
            }
        }
        // Twenty-four rays at 15° azimuth steps run from radius 0.24 to 0.36, just outside the
        // sphere of radius 0.2.
        add(out, "sun", "Сонце", "☀️", "Космос", 0.7f, 0xFFFFAB00) { m ->
            m.sphere(0f, 0.35f, 0f, 0.2f, 5000, 0xFFFFC400.toInt())
            for (k in 0 until 24) {
                val a = 2 * PI * k / 24
                // k % 5 − 2 cycles through −2..2, so ray elevation cycles through −60°, −30°, 0°,
                // 30° and 60°.
                val b = (k % 5 - 2) * PI / 6
                m.line((cos(a) * 0.24 * cos(b)).toFloat(), (0.35 + sin(b) * 0.24).toFloat(), (sin(a) * 0.24 * cos(b)).toFloat(),
                    (cos(a) * 0.36 * cos(b)).toFloat(), (0.35 + sin(b) * 0.36).toFloat(), (sin(a) * 0.36 * cos(b)).toFloat(), 0xFFFF6D00.toInt())
            }
        }
        // A body from y 0.2 to 0.8, a cone from 0.8 to 1.1, and a small sphere on the body's +z
        // side at 0.6.
        add(out, "rocket", "Ракета", "🚀", "Космос", 1.2f, 0xFFFF5252) { m ->
            m.cylinder(0f, 0.2f, 0f, 0.12f, 0.6f, 3000, false, one(0xFFECEFF1))
            m.cone(0f, 0.8f, 0f, 0.12f, 0.3f, 1500, one(0xFFE53935))
            m.sphere(0f, 0.6f, 0.12f, 0.04f, 200, 0xFF40C4FF.toInt())
            for (k in 0 until 3) {
                val a = 2 * PI * k / 3
                val cx = (cos(a) * 0.12).toFloat(); val cz = (sin(a) * 0.12).toFloat()
                // Three triangular outlines at 120° steps. Each goes from the body at y 0.2 out to
                // twice the radius at y 0.05, then back to the body at y 0.35.
                m.line(cx, 0.2f, cz, cx * 2, 0.05f, cz * 2, 0xFFE53935.toInt())
                m.line(cx * 2, 0.05f, cz * 2, cx, 0.35f, cz, 0xFFE53935.toInt())
            }
            m.cone(0f, 0.02f, 0f, 0.1f, 0.18f, 800, grad(0xFFFF6D00.toInt(), 0xFFFFEB3B.toInt()))
        }
        add(out, "ufo", "НЛО", "🛸", "Космос", 0.5f, 0xFF69F0AE, Anim.UFO) { m ->
            m.ellipsoid(0f, 0.25f, 0f, 0.45f, 0.08f, 0.45f, 5000, grad(0xFF90A4AE.toInt(), 0xFFCFD8DC.toInt()))
            m.ellipsoid(0f, 0.32f, 0f, 0.18f, 0.14f, 0.18f, 1500, one(0xFF69F0AE))
            for (k in 0 until 10) {
                val a = 2 * PI * k / 10
                m.sphere((cos(a) * 0.4).toFloat(), 0.23f, (sin(a) * 0.4).toFloat(), 0.025f, 60, 0xFFFFEB3B.toInt())
            }
            // This cone's base, of radius 0.3, sits at y 0 and its apex at 0.2, just under the
            // saucer at 0.25.
            m.cone(0f, 0f, 0f, 0.3f, 0.2f, 1200, one(0x6069F0AE))
        }
        // The head is at (0.35, 0.35). As t goes to 1 the tail runs toward (−0.45, 0.1), its
        // jitter widens from 0.02 to 0.14, and its colour moves along the gradient.
        add(out, "comet", "Комета", "☄️", "Космос", 0.5f, 0xFF80D8FF) { m ->
            m.sphere(0.35f, 0.35f, 0f, 0.07f, 800, 0xFFE1F5FE.toInt())
            for (i in 0 until 3000) {
                val t = m.rnd()
                val sp = 0.02f + 0.12f * t
                m.p(0.35f - 0.8f * t + (m.rnd() - 0.5f) * sp, 0.35f - 0.25f * t + (m.rnd() - 0.5f) * sp, (m.rnd() - 0.5f) * sp,
                    grad(0xFFFFFFFF.toInt(), 0xFF7C4DFF.toInt())(t))
            }
        }
        // Three arms start 120° apart and each sweeps 3π as the radius grows from 0.05 to 0.55.
        // The vertical jitter is scaled by (1 − t), so the disc thins to nothing at the rim.
        add(out, "galaxy", "Галактика", "🌌", "Космос", 0.3f, 0xFFB388FF, Anim.SPIN) { m ->
            for (arm in 0 until 3)
                for (i in 0 until 2500) {
                    val t = m.rnd()
                    val ang = arm * 2 * PI / 3 + t * 3 * PI
                    val r = 0.05 + t * 0.5
                    m.p((cos(ang) * r + (m.rnd() - 0.5f) * 0.05).toFloat(), 0.15f + (m.rnd() - 0.5f) * 0.04f * (1 - t),
                        (sin(ang) * r + (m.rnd() - 0.5f) * 0.05).toFloat(), grad(0xFFFFF59D.toInt(), 0xFF7C4DFF.toInt())(t))
                }
        }
        // Two helices of radius 0.15, half a turn apart (s·π), each making two turns (4πt) over
        // height 1. Each curve has 201 samples.
        add(out, "dna", "Спіраль ДНК", "🧬", "Космос", 1.0f, 0xFF18FFFF, Anim.SPIN) { m ->
            for (s in 0 until 2) {
                m.curve(200, if (s == 0) 0xFF18FFFF.toInt() else 0xFFFF4081.toInt()) { t ->
                    val ang = 4 * t * PI + s * PI
                    floatArrayOf((cos(ang) * 0.15).toFloat(), t, (sin(ang) * 0.15).toFloat())
                }
            }
            // Twenty rungs at t = k/20 join opposite points of the two helices. The last rung is
            // at height 0.95, not 1.
            for (k in 0 until 20) {
                val t = k / 20f
                val ang = 4 * t * PI
                m.line((cos(ang) * 0.15).toFloat(), t, (sin(ang) * 0.15).toFloat(), (cos(ang) * -0.15).toFloat(), t, (sin(ang) * -0.15).toFloat(),
                    rainbow(t))
            }
        }

        // Points on a frustum whose radius shrinks from 0.2 to 0.12 over height 1.1. The parity of
        // floor(6t) makes six alternating bands, with the first colour at the bottom.
        add(out, "lighthouse", "Маяк", "🗼", "Архітектура", 1.5f, 0xFFFF5252) { m ->
            for (i in 0 until 6000) {
                val t = m.rnd()
                val r = 0.2f - 0.08f * t
                val ang = m.rnd() * 2 * PI
                m.p(cos(ang).toFloat() * r, (1.1f * t), sin(ang).toFloat() * r,
                    if ((t * 6).toInt() % 2 == 0) 0xFFE53935.toInt() else 0xFFFFFFFF.toInt())
            }
            m.cylinder(0f, 1.1f, 0f, 0.14f, 0.15f, 800, true, one(0xFFFFEB3B))
            m.cone(0f, 1.25f, 0f, 0.16f, 0.15f, 600, one(0xFFB71C1C))
        }
        // Four lines of length 0.6 start from (0, 0.95, 0.2) at angles π/4 + kπ/2, forming an X in
        // front of the cone.
        add(out, "windmill", "Вітряк", "🌬️", "Архітектура", 1.4f, 0xFFFFCC80) { m ->
            m.cone(0f, 0f, 0f, 0.3f, 1.2f, 3500, grad(0xFFD7CCC8.toInt(), 0xFFFFFFFF.toInt()))
            for (k in 0 until 4) {
                val a = PI * k / 2 + PI / 4
                m.line(0f, 0.95f, 0.2f, (cos(a) * 0.6).toFloat(), (0.95 + sin(a) * 0.6).toFloat(), 0.2f, 0xFF8D6E63.toInt())
            }
        }
        // Eight small boxes on the tower rim at radius 0.25, starting at the tower top (0.9). Each
        // box adds 150 face points plus its edge lines.
        add(out, "castle", "Вежа замку", "🏰", "Архітектура", 1.2f, 0xFFB0BEC5) { m ->
            m.cylinder(0f, 0f, 0f, 0.25f, 0.9f, 5000, false, grad(0xFF78909C.toInt(), 0xFFB0BEC5.toInt()))
            for (k in 0 until 8) {
                val a = 2 * PI * k / 8
                m.box((cos(a) * 0.25).toFloat(), 0.9f, (sin(a) * 0.25).toFloat(), 0.08f, 0.1f, 0.08f, 150, 0xFF90A4AE.toInt())
            }
            m.cone(0f, 1.0f, 0f, 0.2f, 0.35f, 1200, one(0xFF1565C0))
        }
        add(out, "house", "Хатинка", "🏠", "Архітектура", 0.8f, 0xFFFFE082) { m ->
            m.box(0f, 0f, 0f, 0.8f, 0.5f, 0.6f, 5000, 0xFFFFF8E1.toInt(), 0xFF8D6E63.toInt())
            // Two roof slopes: side = ±1 picks the slope, y = 0.5 + 0.35·(1 − t) and z =
            // side·0.35·t. The ridge is at y 0.85, z 0, and the lower edges are at y 0.5, z ±0.35,
            // which is 0.05 past the walls at ±0.3.
            for (i in 0 until 3000) {
                val side = if (m.rnd() < 0.5f) -1 else 1
                val t = m.rnd()
                val x = (m.rnd() - 0.5f) * 0.9f
                val y = 0.5f + (1f - t) * 0.35f
                m.p(x, y, side * 0.35f * t, 0xFFD84315.toInt())
            }
            m.box(0f, 0f, 0.3f, 0.16f, 0.3f, 0.01f, 300, 0xFF6D4C41.toInt())
        }
        // A half annulus with radii 0.5 to 0.62, its height squashed by 0.8 and raised by 0.6, and
        // z jitter of ±0.1. The two boxes at x ±0.56 reach y 0.6, where the arc starts.
        add(out, "arch", "Арка", "🌉", "Архітектура", 1.2f, 0xFFFFD180) { m ->
            for (i in 0 until 6000) {
                val a = m.rnd() * PI
                val r = 0.5f + m.rnd() * 0.12f
                m.p((r * cos(a)).toFloat(), (r * sin(a)).toFloat() * 0.8f + 0.6f, ((m.rnd() - 0.5f) * 0.2f), 0xFFFFE0B2.toInt())
            }
            m.box(-0.56f, 0f, 0f, 0.14f, 0.6f, 0.2f, 1200, 0xFFFFE0B2.toInt())
            m.box(0.56f, 0f, 0f, 0.14f, 0.6f, 0.2f, 1200, 0xFFFFE0B2.toInt())
        }
        // A capped basin of radius 0.5 and height 0.15, a point disc at y 0.13, and an uncapped
        // column from 0.15 to 0.5.
        add(out, "fountain", "Фонтан", "⛲", "Архітектура", 0.9f, 0xFF40C4FF) { m ->
            m.cylinder(0f, 0f, 0f, 0.5f, 0.15f, 3000, true, one(0xFFB0BEC5))
            m.disc(0f, 0.13f, 0f, 0.47f, 1500, 0xFF29B6F6.toInt())
            m.cylinder(0f, 0.15f, 0f, 0.06f, 0.35f, 600, false, one(0xFF90A4AE))
            for (k in 0 until 12) {
                val a = 2 * PI * k / 12
                // Twelve arcs start at the column top (y 0.5) and move 0.4 outward. Each rises by
                // 0.35·sin(πt) and falls by 0.3t, landing at y 0.2 when t = 1.
                m.curve(30, 0xFF80D8FF.toInt()) { t ->
                    floatArrayOf((0.4 * t * cos(a)).toFloat(), (0.5 + 0.35 * sin(t * PI) - 0.3 * t).toFloat(), (0.4 * t * sin(a)).toFloat())
                }
            }
        }
        // Four faces of a square shaft whose half-width w shrinks from 0.14 at the base to 0.07 at
        // height 1.3, topped by a cone.
        add(out, "obelisk", "Обеліск", "🗿", "Архітектура", 1.6f, 0xFFFFD54F) { m ->
            for (i in 0 until 5000) {
                val t = m.rnd()
                val w = 0.14f * (1 - 0.5f * t)
                // rnd() can return exactly 1, which gives side 4; the else branch takes it, so no
                // sample is lost.
                val side = (m.rnd() * 4).toInt()
                val q = (m.rnd() - 0.5f) * 2 * w
                val (x, z) = when (side) { 0 -> q to -w; 1 -> q to w; 2 -> -w to q; else -> w to q }
                m.p(x, 1.3f * t, z, 0xFFFFE0B2.toInt())
            }
            m.cone(0f, 1.3f, 0f, 0.1f, 0.15f, 500, one(0xFFFFD54F))
        }
        // Four legs at 45° + k·90°. Their radius is 0.5·(1 − t)^1.8 + 0.03, which is 0.53 at the
        // base and 0.03 at height 1.6.
        add(out, "eiffel", "Ажурна вежа", "🗼", "Архітектура", 2.0f, 0xFFFFB74D) { m ->
            for (leg in 0 until 4) {
                val a = PI * leg / 2 + PI / 4
                m.curve(60, 0xFFFFB74D.toInt()) { t ->
                    val r = 0.5 * (1 - t).toDouble().pow(1.8) + 0.03
                    floatArrayOf((cos(a) * r).toFloat(), 1.6f * t, (sin(a) * r).toFloat())
                }
            }
            for (k in 1 until 12) {
                val t = k / 12f
                // This repeats the leg formula from the curve above. If one formula changes
                // without the other, the cross lines no longer meet the legs.
                val r = (0.5 * (1 - t).toDouble().pow(1.8) + 0.03).toFloat()
                for (leg in 0 until 4) {
                    val a = PI * leg / 2 + PI / 4
                    val a2 = a + PI / 2
                    m.line((r * cos(a)).toFloat(), t * 1.6f, (r * sin(a)).toFloat(), (r * cos(a2)).toFloat(), t * 1.6f, (r * sin(a2)).toFloat(), 0xFFFFCC80.toInt())
                }
            }
        }
        // Голограми пам'яток.
        for ((style, name) in listOf("dominican" to "Храм з куполом", "ratusha" to "Ратуша з вежею",
                "opera" to "Театр", "potocki" to "Палац")) {
            // These four entries are built without a MeshBuilder. Their build delegates to
            // HistoricModels.build with the style string, and their ids are "holo_" plus that
            // style.
            out.add(LibItem("holo_$style", "$name (голограма)", "🏛️", "Архітектура", 1.2f, 0xFF5CCBFF.toInt()) {
                HistoricModels.build(style)
            })
        }
        // Face points and edge lines use different colours. With n = 5000 each of the six equal
        // faces gets 833 points, because of integer truncation in box.
        add(out, "cube", "Куб", "🧊", "Фігури", 0.4f, 0xFF40C4FF) { m ->
            m.box(0f, 0f, 0f, 0.4f, 0.4f, 0.4f, 5000, 0xFF40C4FF.toInt(), 0xFFFFFFFF.toInt())
        }
        add(out, "sphere", "Куля", "🔮", "Фігури", 0.4f, 0xFFB388FF) { m ->
            m.ellipsoid(0f, 0.2f, 0f, 0.2f, 0.2f, 0.2f, 5000) { rainbow(it) }
        }
        add(out, "torus", "Бублик", "🍩", "Фігури", 0.6f, 0xFFFF80AB) { m ->
            m.torus(0f, 0.42f, 0f, 0.3f, 0.12f, 6000, true) { rainbow(it) }
        }
        // Each side triangle runs from base corners (x1, z1) and (x2, z2) up to the apex (0, 0.5,
        // 0), and its colour follows v, the height fraction.
        add(out, "pyramid", "Піраміда", "🔺", "Фігури", 0.5f, 0xFFFFD740) { m ->
            val v0 = listOf(-0.3f to -0.3f, 0.3f to -0.3f, 0.3f to 0.3f, -0.3f to 0.3f)
            for (i in 0 until 4) {
                val (x1, z1) = v0[i]; val (x2, z2) = v0[(i + 1) % 4]
                m.line(x1, 0f, z1, x2, 0f, z2, 0xFFFFD740.toInt())
                m.line(x1, 0f, z1, 0f, 0.5f, 0f, 0xFFFFD740.toInt())
                for (k in 0 until 1200) {
                    // Taking v uniform in [0, 1 − u] gives density 1/(1 − u), so points crowd
                    // toward the second base corner rather than spreading evenly by area.
                    val u = m.rnd(); val v = m.rnd() * (1 - u)
                    m.p((1 - u - v) * x1 + x2 * u,
                        0.5f * v,
                        (1 - u - v) * z1 + z2 * u,
                        grad(0xFFFF6F00.toInt(), 0xFFFFF176.toInt())(v))
                }
            }
        }
        // A hexagonal bipyramid: a ring of radius 0.22 at y 0.35, with apexes at y 0.6 and 0. Each
        // of its twelve faces gets 400 points, sampled in the same way as the pyramid, plus three
        // edge lines per ring vertex.
        add(out, "crystal", "Кристал", "💎", "Фігури", 0.6f, 0xFF18FFFF, Anim.HOVER) { m ->
            val top = floatArrayOf(0f, 0.6f, 0f); val bot = floatArrayOf(0f, 0f, 0f)
            val ring = (0 until 6).map { i ->
                val a = 2 * PI * i / 6
                floatArrayOf((cos(a) * 0.22).toFloat(), 0.35f, (sin(a) * 0.22).toFloat())
            }
            for (i in 0 until 6) {
                val a = ring[i]; val b = ring[(i + 1) % 6]
                m.line(a[0], a[1], a[2], b[0], b[1], b[2], 0xFFE0F7FA.toInt())
                m.line(a[0], a[1], a[2], top[0], top[1], top[2], 0xFFE0F7FA.toInt())
                m.line(a[0], a[1], a[2], bot[0], bot[1], bot[2], 0xFFE0F7FA.toInt())
                listOf(top, bot).forEach { apex ->
                    for (k in 0 until 400) {
                        val u = m.rnd(); val v = m.rnd() * (1 - u)
                        m.p(a[0] * (1 - u - v) + b[0] * u + apex[0] * v,
                            a[1] * (1 - u - v) + b[1] * u + apex[1] * v,
                            a[2] * (1 - u - v) + b[2] * u + apex[2] * v,
                            grad(0xFF00B8D4.toInt(), 0xFFB388FF.toInt())(v))
                    }
                }
            }
        }
        // A trefoil knot (sin t + 2 sin 2t, cos t − 2 cos 2t, −sin 3t), scaled by 0.08 and lifted
        // 0.25. Each axis gets ±0.02 jitter, and the hue follows t/2π.
        add(out, "knot", "Вузол", "🪢", "Фігури", 0.5f, 0xFFFF6E40, Anim.SPIN) { m ->
            for (i in 0 until 6000) {
                val t = m.rnd() * 2 * PI
                val x = sin(t) + 2 * sin(2 * t); val y = cos(t) - 2 * cos(2 * t); val z = -sin(3 * t)
                m.p((0.08 * x + (m.rnd() - 0.5) * 0.04).toFloat(),
                    (0.25 + 0.08 * y + (m.rnd() - 0.5) * 0.04).toFloat(),
                    (0.08 * z + (m.rnd() - 0.5) * 0.04).toFloat(),
                    rainbow(t.toFloat() / (2 * PI).toFloat()))
            }
        }
        // Five turns (10πt) whose radius shrinks from 0.4 to 0.05 as the height goes from 0 to 1.
        // The same path gets a 401-point curve with lines and 3000 random rainbow points.
        add(out, "spiral", "Спіраль", "🌀", "Фігури", 1.0f, 0xFF7C4DFF) { m ->
            m.curve(400, 0xFF7C4DFF.toInt()) { t ->
                val ang = 10 * t * PI; val r = 0.05 + 0.35 * (1 - t)
                floatArrayOf((cos(ang) * r).toFloat(), t, (sin(ang) * r).toFloat())
            }
            for (i in 0 until 3000) {
                val t = m.rnd()
                val ang = 10 * t * PI; val r = 0.05 + 0.35 * (1 - t)
                m.p((cos(ang) * r).toFloat(), t, (sin(ang) * r).toFloat(), rainbow(t))
            }
        }
        // A height field y = 0.12 + 0.1·sin(12x)·cos(9z) over x, z in [−0.5, 0.5]. The gradient
        // input 4y maps the y range 0.02..0.22 to 0.08..0.88.
        add(out, "wave", "Хвиля", "🌊", "Фігури", 0.3f, 0xFF00B0FF) { m ->
            for (i in 0 until 7000) {
                val x = m.rnd() - 0.5f; val z = m.rnd() - 0.5f
                val y = 0.12f + 0.1f * sin(12f * x) * cos(9f * z)
                m.p(x, y, z, grad(0xFF0D47A1.toInt(), 0xFF80D8FF.toInt())(4 * y))
            }
        }

        // A box with lines across the top and down the +z face, and two small upright tori side by
        // side at y 0.38 above it.
        add(out, "gift", "Подарунок", "🎁", "Свято", 0.4f, 0xFFFFD740) { m ->
            m.box(0f, 0f, 0f, 0.4f, 0.32f, 0.4f, 4000, 0xFFE53935.toInt(), 0xFFFFD740.toInt())
            m.line(0f, 0f, 0.2f, 0f, 0.32f, 0.2f, 0xFFFFD740.toInt())
            m.line(0f, 0.32f, -0.2f, 0f, 0.32f, 0.2f, 0xFFFFD740.toInt())
            m.line(-0.2f, 0.32f, 0f, 0.2f, 0.32f, 0f, 0xFFFFD740.toInt())
            m.torus(-0.07f, 0.38f, 0f, 0.06f, 0.015f, 400, true, one(0xFFFFD740))
            m.torus(0.07f, 0.38f, 0f, 0.06f, 0.015f, 400, true, one(0xFFFFD740))
        }
        add(out, "balloons", "Кульки", "🎈", "Свято", 1.4f, 0xFFFF4081, Anim.HOVER) { m ->
            val cols = listOf(0xFFFF1744.toInt(), 0xFFFFEA00.toInt(), 0xFF2979FF.toInt(), 0xFF00E676.toInt(), 0xFFD500F9.toInt())
            // Five ellipsoids at 72° steps on a circle of radius 0.18. Odd indices sit 0.12 higher
            // (1.22 instead of 1.1), and each has a line from its bottom to the origin.
            for ((k, col) in cols.withIndex()) {
                val a = 2 * PI * k / cols.size
                val bx = (cos(a) * 0.18).toFloat(); val bz = (sin(a) * 0.18).toFloat()
                val by = 1.1f + (k % 2) * 0.12f
                m.ellipsoid(bx, by, bz, 0.13f, 0.16f, 0.13f, 1200) { col }
                m.line(bx, by - 0.16f, bz, 0f, 0f, 0f, 0xFFEEEEEE.toInt())
            }
        }
        add(out, "xmas", "Ялинка святкова", "🎄", "Свято", 1.6f, 0xFFFFD740) { m ->
            m.cylinder(0f, 0f, 0f, 0.06f, 0.2f, 400, false, one(0xFF5D4037))
            // Four cones at bases 0.15, 0.4, 0.65 and 0.9, with radii from 0.5 down to 0.2. Each
            // is 0.45 tall, so each overlaps the next.
            for (k in 0 until 4) m.cone(0f, 0.15f + k * 0.25f, 0f, 0.5f - k * 0.1f, 0.45f, 2000, one(0xFF1B5E20))
            // Sixty small spheres placed on a cone-like surface: radius 0.48 at height 0.2,
            // shrinking to 0.03 at height 1.3. Each gets a random rainbow colour.
            for (i in 0 until 60) {
                val t = m.rnd(); val a = m.rnd() * 2 * PI
                val r = 0.03f + 0.45f * (1 - t)
                m.sphere(cos(a).toFloat() * r, 0.2f + 1.1f * t, r * sin(a).toFloat(), 0.025f, 40, rainbow(m.rnd()))
            }
            // The star outline is scaled to 0.2, then 1.3 is added to its y values (odd indices),
            // and it is extruded 0.05 deep over 4 slices with 300 fill points.
            m.extrude(stickerOutline(Sticker.STAR, 0.2f).let { FloatArray(it.size) { i -> if (i % 2 == 0) it[i] else it[i] + 1.3f } },
                0.05f, 3, one(0xFFFFD740), 300)
        }
        add(out, "cake", "Торт", "🎂", "Свято", 0.4f, 0xFFFF80AB) { m ->
            m.cylinder(0f, 0f, 0f, 0.3f, 0.15f, 3000, true, one(0xFFFFE0B2))
            m.cylinder(0f, 0.15f, 0f, 0.2f, 0.12f, 2000, true, one(0xFFF8BBD0))
            // Five thin vertical lines at radius 0.1 rise from the top tier at 0.27 to 0.37, each
            // with a small sphere at 0.39.
            for (k in 0 until 5) {
                val a = 2 * PI * k / 5
                val cx = (cos(a) * 0.1).toFloat(); val cz = (sin(a) * 0.1).toFloat()
                m.line(cx, 0.27f, cz, cx, 0.37f, cz, 0xFF40C4FF.toInt())
                m.sphere(cx, 0.39f, cz, 0.012f, 40, 0xFFFFAB00.toInt())
            }
        }
        add(out, "fireworks", "Феєрверк", "🎆", "Свято", 1.2f, 0xFFFFFFFF) { m ->
            for ((cx, cy, hue) in listOf(Triple(0f, 1.0f, 0.95f), Triple(-0.35f, 0.75f, 0.15f), Triple(0.35f, 0.8f, 0.55f))) {
                for (k in 0 until 40) {
                    val a = m.rnd() * 2 * PI; val b = (m.rnd() - 0.5f) * PI; val r = 0.22f
                    m.line(cx, cy, 0f, cx + (r * cos(a) * cos(b)).toFloat(), cy + (r * sin(b)).toFloat(), (r * sin(a) * cos(b)).toFloat(),
                        rainbow(hue + m.rnd() * 0.1f))
                }
            }
        }
        add(out, "lantern", "Ліхтар", "🏮", "Свято", 0.5f, 0xFFFF6D00) { m ->
            m.ellipsoid(0f, 0.25f, 0f, 0.18f, 0.2f, 0.18f, 3000, grad(0xFFFF3D00.toInt(), 0xFFFFD180.toInt()))
            m.cylinder(0f, 0.43f, 0f, 0.06f, 0.04f, 200, true, one(0xFFFFD740))
            m.cylinder(0f, 0.03f, 0f, 0.06f, 0.04f, 200, true, one(0xFFFFD740))
        }

        // The body is longer along z. The head sphere is forward at z 0.2, and each side's two
        // lines form a pointed outline above the head.
        add(out, "cat", "Котик", "🐱", "Живі істоти", 0.4f, 0xFFFFB74D, Anim.BREATHE) { m ->
            m.ellipsoid(0f, 0.15f, 0f, 0.14f, 0.13f, 0.22f, 3000) { 0xFFFFA726.toInt() }
            m.sphere(0f, 0.32f, 0.2f, 0.1f, 1500, 0xFFFFB74D.toInt())
            for (s in listOf(-1f, 1f)) {
                m.line(s * 0.04f, 0.4f, 0.2f, s * 0.08f, 0.47f, 0.2f, 0xFFFFA726.toInt())
                m.line(s * 0.08f, 0.47f, 0.2f, s * 0.09f, 0.38f, 0.2f, 0xFFFFA726.toInt())
                m.sphere(s * 0.035f, 0.34f, 0.29f, 0.014f, 40, 0xFF1B5E20.toInt())
            }
            // The tail curve goes back and up from (0, 0.12, −0.22) to (0.05·sin 6, 0.37, −0.30).
            m.curve(40, 0xFFFFA726.toInt()) { t ->
                floatArrayOf(sin(6 * t) * 0.05f, 0.25f * t + 0.12f, -0.22f - 0.08f * t)
            }
        }
        // The ellipsoid's colour function wraps grad, so its colour follows height as in the other
        // ellipsoids.
        add(out, "fish", "Рибка", "🐟", "Живі істоти", 0.3f, 0xFF40C4FF, Anim.SWIM) { m ->
            m.ellipsoid(0f, 0.15f, 0f, 0.05f, 0.1f, 0.2f, 2500) { t -> grad(0xFF0091EA.toInt(), 0xFF80D8FF.toInt())(t) }
            for (i in 0 until 600) {
                // s is uniform in [−t, t], so the x = 0 fin widens from nothing at z −0.2 to ±0.1
                // at z −0.32.
                val t = m.rnd(); val s = (m.rnd() - 0.5f) * 2 * t
                m.p(0f, (0.15f + 0.1f * s).toFloat(), -0.2f - 0.12f * t, 0xFFFF6D00.toInt())
            }
            m.sphere(0.04f, 0.18f, 0.12f, 0.015f, 40, 0xFF000000.toInt())
        }
        add(out, "duck", "Каченя", "🐤", "Живі істоти", 0.35f, 0xFFFFEA00, Anim.PADDLE) { m ->
            m.ellipsoid(0f, 0.12f, 0f, 0.13f, 0.1f, 0.17f, 2500) { 0xFFFFEB3B.toInt() }
            m.sphere(0f, 0.27f, 0.1f, 0.08f, 1200, 0xFFFFEB3B.toInt())
            m.ellipsoid(0f, 0.26f, 0.2f, 0.04f, 0.015f, 0.04f, 200) { 0xFFFF6D00.toInt() }
            m.sphere(0.035f, 0.3f, 0.16f, 0.012f, 30, 0xFF000000.toInt())
            m.sphere(-0.035f, 0.3f, 0.16f, 0.012f, 30, 0xFF000000.toInt())
        }
        // Both wings span x from ±0.05 to ±0.35. They rise 0.24·t·(1 − t), peaking at 0.06 at
        // mid-span, and their depth shrinks to nothing at the tip.
        add(out, "bird", "Пташка", "🕊️", "Живі істоти", 0.3f, 0xFFFFFFFF, Anim.FLY) { m ->
            m.ellipsoid(0f, 0.2f, 0f, 0.06f, 0.06f, 0.15f, 1500) { 0xFFFAFAFA.toInt() }
            for (s in listOf(-1f, 1f)) for (i in 0 until 1500) {
                val t = m.rnd(); val w = m.rnd() - 0.5f
                m.p(s * (0.05f + 0.3f * t), 0.2f + 0.12f * t * (1 - t) * 2, 0.15f * w * (1 - t), 0xFFECEFF1.toInt())
            }
            m.cone(0f, 0.2f, 0.16f, 0.015f, 0.04f, 60, one(0xFFFFA000))
        }
        add(out, "jellyfish", "Медуза", "🪼", "Живі істоти", 0.6f, 0xFFEA80FC, Anim.PULSE) { m ->
            for (i in 0 until 3500) {
                val u = m.rnd(); val a = m.rnd() * 2 * PI
                // y = √u with u uniform puts more samples near the top. r = √(1 − y²) keeps them
                // on an upper hemisphere shell, squashed to height 0.16 over y 0.42..0.58, with
                // radius 0.18.
                val y = sqrt(u); val r = sqrt(max(0f, 1 - y * y))
                m.p(r * 0.18f * cos(a).toFloat(), (0.42f + y * 0.16f), 0.18f * r * sin(a).toFloat(),
                    grad(0xFFE040FB.toInt(), 0xFF84FFFF.toInt())(y))
            }
            // Ten strands start at radii 0.05 or 0.15 (alternating by k) and drop from y 0.42 to
            // 0.02. They wobble ±0.03 with a phase offset of k.
            for (k in 0 until 10) {
                val a = 2 * PI * k / 10
                val r0 = 0.05f + (k % 2) * 0.1f
                m.curve(60, if (k % 2 == 0) 0xFFFF80AB.toInt() else 0xFFB388FF.toInt()) { t ->
                    floatArrayOf((r0 * cos(a)).toFloat() + sin(12 * t + k) * 0.03f, 0.42f - 0.4f * t, (r0 * sin(a)).toFloat() + cos(10 * t + k) * 0.03f)
                }
            }
        }
        add(out, "fireflies", "Світлячки", "✨", "Живі істоти", 0.8f, 0xFFEEFF41, Anim.SWARM) { m ->
            for (k in 0 until 45) {
                val a = m.rnd() * 2 * PI; val y = 0.1f + m.rnd() * 0.8f; val r = 0.1f + m.rnd() * 0.5f
                val x = (r * cos(a)).toFloat(); val z = (r * sin(a)).toFloat()
                m.sphere(x, y, z, 0.012f, 40, if (k % 3 == 0) 0xFFFFFF8D.toInt() else 0xFFC6FF00.toInt())
                m.sphere(x, y, z, 0.03f, 25, 0xFF76FF03.toInt())
            }
        }
        add(out, "bee", "Бджілка", "🐝", "Живі істоти", 0.25f, 0xFFFFD600, Anim.FLUTTER) { m ->
            m.ellipsoid(0f, 0.12f, 0f, 0.05f, 0.05f, 0.09f, 2200) { t -> if ((7 * t).toInt() % 2 == 0) 0xFFFFD600.toInt() else 0xFF212121.toInt() }
            m.sphere(0f, 0.13f, 0.1f, 0.04f, 600, 0xFF212121.toInt())
            for (sd in listOf(-1f, 1f)) for (i in 0 until 700) {
                val a = m.rnd() * 2 * PI
                val r = sqrt(m.rnd())
                // r = √rnd fills each side disc evenly. Each disc is an ellipse with radii 0.06 by
                // 0.04, centred at x ±0.13, y 0.19.
                m.p(sd * (r * 0.06f * cos(a).toFloat() + 0.07f + 0.06f), 0.19f + r * 0.04f * sin(a).toFloat(), -0.01f, 0xFFB3E5FC.toInt())
            }
            m.line(0.015f, 0.16f, 0.13f, 0.03f, 0.21f, 0.16f, 0xFF212121.toInt())
            m.line(-0.015f, 0.16f, 0.13f, -0.03f, 0.21f, 0.16f, 0xFF212121.toInt())
        }
        // Wings span 0.06..0.48 on each side and switch colour past 65% of the span. The two leg
        // lines run from the body down to y 0.05, slanted back to z −0.2.
        add(out, "stork", "Лелека", "🪶", "Живі істоти", 0.7f, 0xFFFFFFFF, Anim.FLY) { m ->
            m.ellipsoid(0f, 0.45f, 0f, 0.07f, 0.07f, 0.17f, 2200) { 0xFFFAFAFA.toInt() }
            m.curve(40, 0xFFFAFAFA.toInt()) { t -> floatArrayOf(0f, 0.12f * t + 0.47f, 0.08f * t + 0.15f) }
            m.sphere(0f, 0.6f, 0.24f, 0.035f, 400, 0xFFFAFAFA.toInt())
            m.cone(0f, 0.6f, 0.27f, 0.012f, 0.1f, 200, one(0xFFFF3D00))
            for (sd in listOf(-1f, 1f)) {
                for (i in 0 until 1600) {
                    val t = m.rnd(); val w = m.rnd()
                    m.p(sd * (0.06f + 0.42f * t), 0.47f + 0.06f * t, (w - 0.5f) * 0.18f * (1 - 0.5f * t),
                        if (t > 0.65f) 0xFF212121.toInt() else 0xFFF5F5F5.toInt())
                }
                m.line(sd * 0.03f, 0.39f, -0.05f, sd * 0.03f, 0.05f, -0.2f, 0xFFFF3D00.toInt())
            }
        }

        // The second batch is appended after every entry above, so its items follow them in items.
        more(out)
        return out
    }

    /**
     * Registers one entry whose build creates a MeshBuilder seeded with id.hashCode() and runs f
     * on it. f receives the builder both as receiver and as argument, which is why the lambdas
     * above name it m while those in more call its methods bare. The Long colour is narrowed with
     * toInt.
     */
    private fun add(out: ArrayList<LibItem>, id: String, title: String, emoji: String, cat: String,
                    h: Float, line: Long, anim: Anim = Anim.NONE, f: MeshBuilder.(MeshBuilder) -> Unit) {
        // A new builder is made for each build call, so every call restarts the random stream from
        // the same seed and returns a new model. model() is what stores the result.
        out.add(LibItem(id, title, emoji, cat, h, line.toInt(), anim) { MeshBuilder(id.hashCode()).also { it.f(it) }.build() })
    }

    // ─────────────────── 🇺🇦 УКРАЇНА ───────────────────

    private fun more(out: ArrayList<LibItem>) {
        // Shared ARGB values used by many entries below, so changing one of them recolours each
        // part that uses it.
        val black = 0xFF1B1B1B.toInt(); val white = 0xFFFAFAFA.toInt()
        val gold = 0xFFFFC107.toInt()
        val uaBlue = 0xFF0057B7.toInt(); val uaYellow = 0xFFFFD700.toInt()

        // A torus with major radius 0.2 and minor radius 0.11 lying flat at height 0.25; the local
        // y is written to world z. u and v are uniform over the parameter square, so the inner
        // side of the ring is denser.
        add(out, "pysanka", "Писанка", "🥚", "Україна", 0.45f, 0xFFFFD54F, Anim.SPIN) {
            // тор, оповитий орнаментом (кільця різних кольорів)
            val bands = listOf(gold, black, white, -37632, -12345273, -4870417)
            for (i in 0 until 7000) {
                val u = rnd(); val v = rnd()
                val er = 0.2f; val br = 0.11f
                val a = u * 2 * PI.toFloat(); val b = v * 2 * PI.toFloat()
                val cb = cos(b)
                val x = (er + br * cb) * cos(a)
                val y = (er + br * cb) * sin(a)
                val z = br * sin(b)
                // The band is picked by the tube angle v. Example: v = 0.4 gives index 2, which is
                // white. If v reaches exactly 1, the index is 6, and % size wraps it to 0.
                p(x, 0.25f + z, y, bands[((v * bands.size).toInt()) % bands.size])
            }
        }

        // The stem's x wobbles by 0.04·sin(3t) as it rises to 0.6.
        add(out, "kalyna", "Калина", "🌿", "Україна", 0.7f, 0xFFE53935) {
            curve(40, 0xFF6D4C41.toInt()) { t -> floatArrayOf(sin(3 * t) * 0.04f, 0.6f * t, 0f) }
            // кластери червоних ягід на гілочках
            val clusters = listOf(
                floatArrayOf(-0.18f, 0.5f, 0.05f), floatArrayOf(0.16f, 0.58f, -0.04f),
                floatArrayOf(0.02f, 0.66f, 0.1f), floatArrayOf(0.22f, 0.4f, 0.08f)
            )
            for (c in clusters) {
                // A line from the stem (x 0.02, 0.12 below the cluster) to the cluster centre. The
                // 14 spheres that follow are jittered ±0.05 in x and z and ±0.035 in y around that
                // centre.
                line(0.02f, c[1] - 0.12f, 0f, c[0], c[1], c[2], 0xFF6D4C41.toInt())
                for (k in 0 until 14) {
                    sphere(c[0] + (rnd() - 0.5f) * 0.1f, c[1] + (rnd() - 0.5f) * 0.07f,
                        c[2] + (rnd() - 0.5f) * 0.1f, 0.022f, 70, 0xFFE53935.toInt())
                }
            }
            // листя
            for (k in 0 until 7) {
                // Seven leaves at 2π/7 steps on a circle of radius 0.16, each 0.05 higher than the
                // last, from y 0.3 upward.
                val a = k * 2 * PI / 7
                ellipsoid((cos(a) * 0.16).toFloat(), k * 0.05f + 0.3f, (sin(a) * 0.16).toFloat(), 0.08f, 0.015f, 0.06f, 350,
                    grad(0xFF2E7D32.toInt(), 0xFF81C784.toInt()))
            }
        }

        // In the cone colour, th = floor(10t). For t in [0, 0.1), th is 0, so the th % 3 branch
        // wins. The black branch therefore applies only for t in [0.1, 0.12).
        add(out, "motanka", "Лялька-мотанка", "🪆", "Україна", 0.6f, 0xFFFF5252) {
            // тіло-стовбур, хус, голова, нитки кольорів
            cone(0f, 0f, 0f, 0.18f, 0.44f, 4000,
                { t -> val th = (10 * t).toInt(); if (th % 3 == 0) 0xFFD32F2F.toInt() else if (t < 0.12f) black else 0xFFFFF8E1.toInt() })
            // голова
            sphere(0f, 0.48f, 0f, 0.08f, 1500, 0xFFFFF3E0.toInt())
            // хрестовидні нитки на обличчі-голові
            line(-0.06f, 0.48f, 0.075f, 0.06f, 0.48f, 0.075f, 0xFFD32F2F.toInt())
            // This line and the one before it cross at (0, 0.48) on the +z side of the sphere. The
            // tube below is a straight horizontal bar from x −0.2 to 0.2 at y 0.36.
            line(0f, 0.42f, 0.075f, 0f, 0.54f, 0.075f, 0xFFD32F2F.toInt())
            // хустка
            ellipsoid(0f, 0.53f, -0.01f, 0.09f, 0.05f, 0.09f, 900, { 0xFFC62828.toInt() })
            // обійма-руки
            tube(700, { 0.02f }, one(0xFFFFF8E1), { t -> floatArrayOf(0.4f * t + -0.2f, 0.36f, 0.02f) })
        }

        // An oval body 0.26 by 0.34, only 0.05 deep, with its centre at y 0.36.
        add(out, "bandura", "Бандура", "🪕", "Україна", 1.0f, 0xFFFFCC80) {
            // дека — овальний корпус
            ellipsoid(0f, 0.36f, 0f, 0.26f, 0.34f, 0.05f, 6000, grad(0xFF8D5524.toInt(), 0xFFD7A15A.toInt()))
            // резонансний отвір і гриф
            disc(0f, 0.28f, 0.052f, 0.05f, 300, 0xFF3E2723.toInt())
            // This box starts at y 0.6 and runs 0.42 up, above the body.
            box(0f, 0.6f, 0f, 0.07f, 0.42f, 0.05f, 900, 0xFF6D4C41.toInt())
            // струни
            for (k in 0 until 11) {
                // Eleven lines from x −0.12..0.12 at the bottom (y 0.1) converge toward x·0.3 at y
                // 1.0, just in front of the body at z 0.055.
                val x = -0.12f + k * 0.024f
                line(x, 0.1f, 0.055f, x * 0.3f, 1.0f, 0.03f, 0xFFFFF59D.toInt())
            }
            // приструнки по дузі
            for (k in 0 until 9) {
                // Nine short lines at angles −0.9 to 0.86 rad in steps of 0.22. Each runs from an
                // inner arc (0.18, 0.28) to an outer arc (0.24, 0.4).
                val a = k * 0.22 + -0.9
                line((sin(a) * 0.18).toFloat(), (cos(a) * 0.28 + 0.2).toFloat(), 0.055f,
                    (sin(a) * 0.24).toFloat(), (cos(a) * 0.4 + 0.18).toFloat(), 0.04f, 0xFFFFE0B2.toInt())
            }
        }

        // A pole of height 1.4 with a sphere on top, then a waving rectangle.
        add(out, "flag_ua", "Прапор України", "🇺🇦", "Україна", 1.4f, 0xFFFFD500) {
            // щогла + полотнище з хвилею
            cylinder(0f, 0f, 0f, 0.015f, 1.4f, 900, false, one(0xFFB0BEC5))
            sphere(0f, 1.42f, 0f, 0.03f, 200, gold)
            for (i in 0 until 6000) {
                val x = rnd() * 0.8f + 0.02f
                val y = rnd() * 0.45f + 0.95f
                // x spans 0.02..0.82 and y spans 0.95..1.40. The rectangle sags by 0.02x and waves
                // in z by 0.05·sin(8x + y). The colour split at 1.175 is the midpoint of the y
                // range: uaBlue above and uaYellow below.
                p(x, y - 0.02f * x, sin(8f * x + y) * 0.05f, if (y > 1.175f) uaBlue else uaYellow)
            }
        }

        // The walls box has separate edge colours. The second box is 0.04 wider and deeper but
        // only 0.07 tall, so it shows as a band around the base.
        add(out, "hata", "Українська хата", "🏡", "Україна", 0.9f, 0xFFFFF59D) {
            // стіни
            box(0f, 0f, 0f, 0.9f, 0.45f, 0.6f, 5000, white, 0xFF8D6E63.toInt())
            // призьба
            box(0f, 0f, 0f, 0.94f, 0.07f, 0.64f, 1200, 0xFF1565C0.toInt())
            // стріха (сіно)
            for (i in 0 until 5000) {
                // t = 1 − √rnd puts more samples low, where the roof's perimeter is larger. The
                // half-extents shrink from (0.56, 0.4) at y 0.45 to (0.14, 0.02) at y 0.87 over
                // four sloping sides, and 15% of the points take the darker colour.
                val t = 1 - sqrt(rnd())
                val hx = (1 - t) * 0.56f + 0.14f * t
                val hz = (1 - t) * 0.4f + 0.02f * t
                val y = 0.42f * t + 0.45f
                val side = (rnd() * 4).toInt()
                val q = rnd() * 2 - 1
                val (x, z) = when (side) {
                    0 -> (q * hx) to -hz
                    1 -> (q * hx) to hz
                    2 -> -hx to (q * hz)
                    else -> hx to (q * hz)
                }
                p(x, y, z, if (rnd() < 0.15f) 0xFFB8860B.toInt() else 0xFFDAA520.toInt())
            }
            // вікна
            for (k in listOf(-0.25f, 0.25f)) box(k, 0.18f, 0.305f, 0.14f, 0.14f, 0.01f, 250, 0xFF4FC3F7.toInt(), 0xFF1565C0.toInt())
            // двері
            box(0f, 0.04f, 0.305f, 0.13f, 0.28f, 0.01f, 300, 0xFF6D4C41.toInt())
            // The window and door boxes sit at z 0.305, just in front of the wall at 0.3, so their
            // points are not buried in it.
            box(0.25f, 0.7f, -0.1f, 0.08f, 0.2f, 0.08f, 300, white) // комин
        }

        add(out, "glechyk", "Глечик", "🏺", "Україна", 0.5f, 0xFFBF6F3F) {
            // For t < 0.85 the radius is 0.07 + 0.11·sin(πt/0.85), widest (0.18) near t 0.425.
            // Above that the radius grows from 0.065 to 0.083 at t = 1. Two thin colour rings sit
            // at t 0.45 ± 0.03 and 0.52 ± 0.015 on a body 0.5 tall.
            lathe(0f, 0f, 0f, 0.5f, 6000, { t -> if (t < 0.85f) sin(t * PI / 0.85).toFloat() * 0.11f + 0.07f else (t - 0.85f) * 0.12f + 0.065f },
                { t -> if (abs(t - 0.45f) < 0.03f) 0xFFFFF8E1.toInt() else if (abs(t - 0.52f) < 0.015f) 0xFF3E2723.toInt() else 0xFFB5651D.toInt() })
            // ручка
            tube(600, { 0.012f }, one(0xFFA0522D), { t -> floatArrayOf((sin(t * PI) * 0.07 + 0.12).toFloat(), (t * 0.16 + 0.28).toFloat(), 0f) })
        }

        // A flattened dome with base radius 0.3 and height 0.2. The gradient input 1 − sin ph
        // gives the top grad's first colour.
        add(out, "korovai", "Коровай", "🍞", "Україна", 0.35f, 0xFFFFB74D) {
            for (i in 0 until 6000) {
                // √rnd biases ph toward π/2, so samples gather near the top of the dome.
                val a = rnd() * 2 * PI; val ph = sqrt(rnd().toDouble()) * PI / 2
                val r = (cos(ph) * 0.3).toFloat()
                p(cos(a).toFloat() * r, (sin(ph) * 0.2).toFloat(), sin(a).toFloat() * r,
                    grad(0xFFE08A2E.toInt(), 0xFFFFD699.toInt())((1 - sin(ph)).toFloat()))
            }
            // плетений обідок і кульки-прикраси
            torus(0f, 0.02f, 0f, 0.3f, 0.03f, 1500, false, { t -> val th = (24 * t).toInt(); if (th % 2 == 0) 0xFFD2691E.toInt() else 0xFFF4A460.toInt() })
            for (k in 0 until 10) {
                val a = k * 2 * PI / 10
                sphere((cos(a) * 0.17).toFloat(), 0.17f, (sin(a) * 0.17).toFloat(), 0.025f, 120, 0xFFF5DEB3.toInt())
            }
            // ягоди зверху
            for (k in 0 until 6) sphere((rnd() - 0.5f) * 0.06f, rnd() * 0.03f + 0.23f, (rnd() - 0.5f) * 0.06f, 0.018f, 60, 0xFFE53935.toInt())
        }

        // Seven lines from the origin lean out by 0.12, 0.16 or 0.20 (cycling with k % 3) to a tip
        // at height 0.62.
        add(out, "kolosky", "Колоски", "🌾", "Україна", 0.8f, 0xFFFFD54F) {
            for (k in 0 until 7) {
                val a = k * 2 * PI / 7; val lean = k % 3 * 0.04f + 0.12f
                val tip = floatArrayOf((lean * cos(a)).toFloat(), 0.62f, (lean * sin(a)).toFloat())
                line(0f, 0f, 0f, tip[0], tip[1], tip[2], 0xFFE6B800.toInt())
                // зернята по обидва боки колоска
                for (j in 0 until 12) {
                    val t = j / 12f
                    for (sgn in listOf(-1f, 1f)) {
                        // Twelve pairs of grains per stalk continue above the tip, up to 0.18
                        // higher. They spread outward by up to 30% along the lean, and each pair
                        // is split ±0.012 in x.
                        ellipsoid(tip[0] * (t * 0.3f + 1) + 0.012f * sgn, tip[1] + 0.18f * t, tip[2] * (1 + 0.3f * t),
                            0.01f, 0.018f, 0.01f, 30, grad(0xFFDAA520.toInt(), 0xFFFFE082.toInt()))
                    }
                }
            }
            // в'яз-перев'язка
            torus(0f, 0.22f, 0f, 0.035f, 0.012f, 400, false, { t -> if (t < 0.5f) uaBlue else uaYellow })
        }

        // A capped ring 0.35 tall whose colour alternates over five height steps, with a point
        // disc just under its rim.
        add(out, "krynytsia", "Криниця", "🪣", "Україна", 1.0f, 0xFF8D6E63) {
            // дерев'яний зруб
            cylinder(0f, 0f, 0f, 0.3f, 0.35f, 4000, true, { t -> val th = (5 * t).toInt(); if (th % 2 == 0) 0xFF795548.toInt() else 0xFF8D6E63.toInt() })
            disc(0f, 0.34f, 0f, 0.27f, 600, 0xFF0D47A1.toInt()) // вода
            // стійки
            for (x in listOf(-0.32f, 0.32f)) box(x, 0f, 0f, 0.05f, 0.8f, 0.05f, 400, 0xFF5D4037.toInt())
            // двосхилий дашок
            for (i in 0 until 2000) {
                // Two roof slopes from the ridge at y 1.0, z 0 down to y 0.8, z ±0.25, 0.8 wide in
                // x.
                val side = if (rnd() < 0.5f) -1f else 1f
                val t = rnd()
                p((rnd() - 0.5f) * 0.8f, (1 - t) * 0.2f + 0.8f, 0.25f * side * t, 0xFF6D4C41.toInt())
            }
            // вал і ланцюг з відром
            line(-0.32f, 0.62f, 0f, 0.32f, 0.62f, 0f, 0xFF4E342E.toInt())
            // A vertical line hangs from the middle of the bar at y 0.62 down to 0.45. Below it is
            // a capped cylinder spanning 0.37..0.45.
            line(0f, 0.62f, 0f, 0f, 0.45f, 0f, 0xFFBDBDBD.toInt())
            cylinder(0f, 0.37f, 0f, 0.05f, 0.08f, 300, true, one(0xFF9E9E9E))
        }

        // ── Живі істоти ────────────────────────────────
        add(out, "dog", "Песик", "🐶", "Живі істоти", 0.45f, 0xFFD7A86E, anim = Anim.BREATHE) {
            // тіло
            ellipsoid(0f, 0.2f, 0f, 0.12f, 0.1f, 0.21f, 3000, { 0xFFD7A86E.toInt() })
            // голова
            sphere(0f, 0.34f, 0.19f, 0.095f, 1500, 0xFFD7A86E.toInt())
            // морда
            ellipsoid(0f, 0.31f, 0.28f, 0.05f, 0.04f, 0.06f, 300, { 0xFFF5DEB3.toInt() })
            // ніс
            sphere(0f, 0.33f, 0.34f, 0.018f, 40, black)
            // Mirrors the side parts by s = ±1. The inner loop over z = ±0.13 makes four legs,
            // each 0.13 tall and standing on y 0.
            for (s in listOf(-1f, 1f)) {
                // вуха
                ellipsoid(s * 0.09f, 0.31f, 0.17f, 0.025f, 0.07f, 0.04f, 300, { 0xFF8D6E63.toInt() })
                // очі
                sphere(s * 0.04f, 0.37f, 0.27f, 0.013f, 30, black)
                // лапи
                for (z in listOf(-0.13f, 0.13f)) cylinder(s * 0.07f, 0f, z, 0.03f, 0.13f, 250, false, one(0xFFC49A6C))
            }
            // хвіст
            tube(300, { 0.015f }, one(0xFFD7A86E), { t -> floatArrayOf(0f, 0.12f * t + 0.24f, -0.2f - 0.08f * t) })
        }

        // The body and head ellipsoids have constant colour. Each side gets a tall thin ellipsoid
        // at y 0.45 with a thinner one 0.012 in front of it, plus an eye sphere.
        add(out, "rabbit", "Зайчик", "🐰", "Живі істоти", 0.45f, 0xFFF5F5F5, anim = Anim.JUMP) {
            // тіло і голова
            ellipsoid(0f, 0.14f, 0f, 0.11f, 0.12f, 0.14f, 2500, { 0xFFF1F1F1.toInt() })
            sphere(0f, 0.3f, 0.1f, 0.075f, 1200, 0xFFF5F5F5.toInt())
            // вуха й очі
            for (s in listOf(-1f, 1f)) {
                ellipsoid(s * 0.03f, 0.45f, 0.08f, 0.02f, 0.1f, 0.015f, 400, { 0xFFF5F5F5.toInt() })
                ellipsoid(s * 0.03f, 0.45f, 0.092f, 0.01f, 0.08f, 0.005f, 150, { 0xFFF8BBD0.toInt() })
                sphere(s * 0.035f, 0.32f, 0.165f, 0.012f, 30, black)
            }
            // ніс
            sphere(0f, 0.29f, 0.175f, 0.012f, 30, 0xFFF48FB1.toInt())
            // хвостик
            sphere(0f, 0.15f, -0.15f, 0.04f, 200, white)
        }

        add(out, "frog", "Жабка", "🐸", "Живі істоти", 0.25f, 0xFF76FF03, anim = Anim.JUMP) {
            // A flattened body (y radius 0.07) centred low at 0.08, so it rests near y 0.
            ellipsoid(0f, 0.08f, 0f, 0.12f, 0.07f, 0.13f, 2500, grad(0xFF2E7D32.toInt(), 0xFF76FF03.toInt()))
            // очі-купола
            for (s in listOf(-1f, 1f)) {
                sphere(s * 0.05f, 0.15f, 0.07f, 0.035f, 300, 0xFFE8F5E9.toInt())
                sphere(s * 0.05f, 0.155f, 0.1f, 0.015f, 40, black)
                // лапи
                ellipsoid(s * 0.12f, 0.04f, -0.06f, 0.05f, 0.03f, 0.07f, 400, { 0xFF388E3C.toInt() })
                ellipsoid(s * 0.09f, 0.03f, 0.1f, 0.025f, 0.02f, 0.04f, 200, { 0xFF388E3C.toInt() })
            }
            // рот
            curve(20, 0xFF1B5E20.toInt()) { t -> floatArrayOf(0.12f * t + -0.06f, 0.07f - sin(t * PI).toFloat() * 0.01f, 0.125f) }
        }

        add(out, "turtle", "Черепашка", "🐢", "Живі істоти", 0.2f, 0xFF66BB6A, anim = Anim.PADDLE) {
            // панцир-напівсфера
            for (i in 0 until 4000) {
                val a = rnd() * 2 * PI
                val ph = sqrt(rnd().toDouble()) * PI / 2
                val x = (cos(ph) * 0.16 * cos(a)).toFloat(); val z = (cos(ph) * 0.2 * sin(a)).toFloat(); val y = (sin(ph) * 0.1 + 0.03).toFloat()
                // Where sin(40x)·cos(40z) > 0.6, the point takes the pattern colour, making a grid
                // of patches on the shell.
                val star = sin(x * 40f) * cos(40f * z) > 0.6f
                p(x, y, z, if (star) 0xFF33691E.toInt() else 0xFF8D6E63.toInt())
            }
            sphere(0f, 0.06f, 0.24f, 0.045f, 400, 0xFF81C784.toInt()) // голова
            // лапи
            for (sx in listOf(-1f, 1f)) for (sz in listOf(-1f, 1f)) ellipsoid(sx * 0.13f, 0.02f, sz * 0.13f, 0.04f, 0.02f, 0.05f, 200, { 0xFF81C784.toInt() })
            // хвіст
            cone(0f, 0.03f, -0.22f, 0.02f, 0.03f, 60, one(0xFF81C784))
        }

        add(out, "owl", "Сова", "🦉", "Живі істоти", 0.45f, 0xFFA1887F, anim = Anim.BREATHE) {
            // Height fractions 0.3..0.75 use the middle colour; the rest of the body uses the
            // other.
            ellipsoid(0f, 0.2f, 0f, 0.14f, 0.2f, 0.12f, 3500, { t -> if (t > 0.3f && t < 0.75f) 0xFF8D6E63.toInt() else 0xFF6D4C41.toInt() })
            // живіт
            ellipsoid(0f, 0.17f, 0.07f, 0.09f, 0.13f, 0.05f, 1200, { 0xFFD7CCC8.toInt() })
            // очі — великі диски
            for (s in listOf(-1f, 1f)) {
                sphere(s * 0.055f, 0.3f, 0.09f, 0.045f, 400, 0xFFFFEB3B.toInt())
                sphere(s * 0.055f, 0.3f, 0.13f, 0.02f, 60, black)
                // вуха-пір'я
                cone(s * 0.09f, 0.36f, 0f, 0.03f, 0.08f, 150, one(0xFF5D4037))
                // крило
                ellipsoid(s * 0.14f, 0.2f, -0.01f, 0.03f, 0.13f, 0.08f, 500, { 0xFF5D4037.toInt() })
            }
            // дзьоб
            cone(0f, 0.24f, 0.12f, 0.018f, 0.04f, 60, one(0xFFFF8F00))
            // лапи
            for (s in listOf(-1f, 1f)) line(s * 0.04f, 0f, 0.06f, s * 0.04f, 0.03f, 0.08f, 0xFFFFA000.toInt())
        }

        // Mirrored parts per side follow the body: an eye made of a small sphere with a smaller
        // one in front, a wing, and a foot.
        add(out, "penguin", "Пінгвін", "🐧", "Живі істоти", 0.5f, 0xFF263238, anim = Anim.PADDLE) {
            for (i in 0 until 4000) {
                val u = rnd() * 2 - 1; val a = rnd() * 2 * PI
                val r = sqrt(maxOf(0f, 1 - u * u)); val x = 0.13f * r * cos(a).toFloat(); val z = 0.12f * r * sin(a).toFloat()
                // u uniform in [−1, 1] with a uniform angle spreads points evenly over a sphere,
                // here stretched to 0.13 by 0.2 by 0.12. Points with z > 0.03 and u < 0.7 are
                // white; the rest take the other colour.
                p(x, 0.2f * u + 0.22f, z, if (z > 0.03f && u < 0.7f) white else 0xFF263238.toInt())
            }
            // голова
            sphere(0f, 0.44f, 0.01f, 0.08f, 1000, 0xFF263238.toInt())
            // очі-білі крапки
            for (s in listOf(-1f, 1f)) {
                sphere(s * 0.03f, 0.46f, 0.07f, 0.02f, 80, white)
                sphere(s * 0.03f, 0.46f, 0.085f, 0.009f, 20, black)
                // крила
                ellipsoid(s * 0.13f, 0.22f, 0f, 0.02f, 0.12f, 0.05f, 400, { 0xFF37474F.toInt() })
                // лапи
                ellipsoid(s * 0.05f, 0.01f, 0.06f, 0.04f, 0.01f, 0.06f, 150, { 0xFFFF9800.toInt() })
            }
            cone(0f, 0.42f, 0.08f, 0.015f, 0.04f, 60, one(0xFFFF9800)) // дзьоб
        }

        // The body runs along z from −0.35 to 0.35 and is centred near y 0.15.
        add(out, "dolphin", "Дельфін", "🐬", "Живі істоти", 0.3f, 0xFF4FC3F7, anim = Anim.SWIM) {
            for (i in 0 until 5000) {
                val t = rnd()
                val z = t * 0.7f + -0.35f
                // The radius 0.08·sin(πt)^0.7 tapers to nothing at both ends. The body arches up
                // by 0.04·sin(πt), its height is scaled by 0.8, and the underside (sin a < −0.2)
                // takes the lighter colour.
                val r = sin(t * PI).toFloat().pow(0.7f) * 0.08f
                val a = rnd() * 2 * PI
                val y = sin(t * PI).toFloat() * 0.04f + 0.15f + 0.8f * r * sin(a).toFloat()
                p(cos(a).toFloat() * r, y, z, if (sin(a) < -0.2) 0xFFE1F5FE.toInt() else 0xFF4FA3C7.toInt())
            }
            // ніс
            cone(0f, 0.15f, 0.38f, 0.02f, 0.02f, 60, one(0xFF4FA3C7))
            // плавник спинний
            tri(floatArrayOf(0f, 0.25f, 0.02f), floatArrayOf(0f, 0.36f, -0.06f), floatArrayOf(0f, 0.24f, -0.1f), 400, 0xFF3D8DB5.toInt())
            // хвіст
            tri(floatArrayOf(0f, 0.15f, -0.34f), floatArrayOf(-0.12f, 0.17f, -0.44f), floatArrayOf(0f, 0.15f, -0.4f), 250, 0xFF3D8DB5.toInt())
            // The tail is two mirrored triangles in x sharing the edge (0, 0.15, −0.34)–(0, 0.15,
            // −0.4). The dorsal triangle lies in the x = 0 plane.
            tri(floatArrayOf(0f, 0.15f, -0.34f), floatArrayOf(0.12f, 0.17f, -0.44f), floatArrayOf(0f, 0.15f, -0.4f), 250, 0xFF3D8DB5.toInt())
            // очі
            for (s in listOf(-1f, 1f)) sphere(s * 0.05f, 0.18f, 0.24f, 0.01f, 20, black)
        }

        add(out, "whale", "Кит", "🐋", "Живі істоти", 0.4f, 0xFF1E88E5, anim = Anim.SWIM) {
            for (i in 0 until 6000) {
                val u = rnd() * 2 - 1; val a = rnd() * 2 * PI
                val r = sqrt(maxOf(0f, 1 - u * u))
                val z = 0.4f * u
                // The body is 0.8 long. For u < 0, the rear half, the x radius narrows by up to
                // 30% toward the tail.
                val x = r * 0.2f * cos(a).toFloat() * (1.0f - maxOf(0f, -u) * 0.3f)
                val y = 0.15f * r * sin(a).toFloat() + 0.2f
                p(x, y, z, if (sin(a) < -0.3) 0xFFE3F2FD.toInt() else 0xFF1565C0.toInt())
            }
            // хвіст
            tri(floatArrayOf(0f, 0.22f, -0.38f), floatArrayOf(-0.18f, 0.28f, -0.52f), floatArrayOf(0f, 0.22f, -0.46f), 400, 0xFF1565C0.toInt())
            tri(floatArrayOf(0f, 0.22f, -0.38f), floatArrayOf(0.18f, 0.28f, -0.52f), floatArrayOf(0f, 0.22f, -0.46f), 400, 0xFF1565C0.toInt())
            // очі
            for (s in listOf(-1f, 1f)) sphere(s * 0.14f, 0.24f, 0.25f, 0.014f, 30, black)
            // струмінь води
            for (i in 0 until 700) {
                val t = rnd(); val a = rnd() * 2 * PI
                val rr = 0.08f * t
                // The jet widens as 0.08t and rises as 0.36 + 0.25√t − 0.1t², reaching 0.51 at t =
                // 1, centred at z 0.15.
                p(cos(a).toFloat() * rr, sqrt(t) * 0.25f + 0.36f - 0.1f * t * t, sin(a).toFloat() * rr + 0.15f, 0xFFB3E5FC.toInt())
            }
        }

        // The shell is a tube whose centre spirals 2.5 turns (5π) in the x = 0 plane, with radius
        // from 0.01 to 0.095 around (0.13, −0.04). Its thickness grows from 0.006 to 0.036, and
        // floor(18t) alternates 18 bands.
        add(out, "snail", "Равлик", "🐌", "Живі істоти", 0.25f, 0xFFFFB74D, anim = Anim.PADDLE) {
            // тіло
            ellipsoid(0f, 0.03f, 0f, 0.05f, 0.03f, 0.2f, 1500, { 0xFFBCAAA4.toInt() })
            // раковина спіраллю
            tube(4000, { t -> 0.03f * t + 0.006f },
                { t -> if ((18 * t).toInt() % 2 == 0) 0xFFFF8F00.toInt() else 0xFF8D6E63.toInt() },
                { t -> val a = t * (5 * PI); val r = 0.085f * t + 0.01f; floatArrayOf(0f, sin(a).toFloat() * r + 0.13f, cos(a).toFloat() * r + -0.04f) })
            // очі на стеблах
            for (s in listOf(-1f, 1f)) {
                line(0.015f * s, 0.05f, 0.17f, s * 0.035f, 0.14f, 0.22f, 0xFFBCAAA4.toInt())
                sphere(s * 0.035f, 0.14f, 0.22f, 0.01f, 30, black)
            }
        }

        add(out, "ladybug", "Сонечко", "🐞", "Живі істоти", 0.15f, 0xFFFF1744, anim = Anim.FLUTTER) {
            // Six spot centres, given as (x, z) pairs on the dome's footprint.
            val spots = listOf(floatArrayOf(0.05f, 0.02f), floatArrayOf(-0.05f, 0.02f),
                floatArrayOf(0.06f, -0.06f), floatArrayOf(-0.06f, -0.06f),
                floatArrayOf(0.03f, 0.07f), floatArrayOf(-0.03f, 0.07f))
            for (i in 0 until 3500) {
                val a = rnd() * 2 * PI
                val ph = sqrt(rnd().toDouble()) * PI / 2
                val x = (cos(ph) * 0.1 * cos(a)).toFloat(); val z = (cos(ph) * 0.12 * sin(a)).toFloat(); val y = (sin(ph) * 0.07 + 0.02).toFloat()
                // A spot covers points within √0.0006 ≈ 0.0245 of a centre, in x and z only.
                // Points with |x| < 0.005 also take black, drawing a seam down the middle.
                val spot = spots.any { (x - it[0]) * (x - it[0]) + (z - it[1]) * (z - it[1]) < 0.0006f }
                p(x, y, z, if (spot || abs(x) < 0.005f) black else 0xFFE53935.toInt())
            }
            sphere(0f, 0.04f, 0.12f, 0.035f, 300, black) // голова
            // вусики
            for (s in listOf(-1f, 1f)) line(s * 0.01f, 0.06f, 0.14f, s * 0.04f, 0.1f, 0.18f, black)
        }

        // A body of radius 0.13 to 0.15 at y 0.34, with an eye pair on its +z side.
        add(out, "octopus", "Восьминіг", "🐙", "Живі істоти", 0.5f, 0xFFE040FB, anim = Anim.PULSE) {
            // тіло
            ellipsoid(0f, 0.34f, 0f, 0.13f, 0.15f, 0.13f, 3000, grad(0xFFAB47BC.toInt(), 0xFFF48FB1.toInt()))
            // очі
            for (s in listOf(-1f, 1f)) {
                sphere(s * 0.05f, 0.33f, 0.11f, 0.03f, 150, white)
                sphere(s * 0.05f, 0.33f, 0.135f, 0.013f, 30, black)
            }
            // вісім щупалець-труб
            for (k in 0 until 8) {
                val a = k * 2 * PI / 8
                // Each of the eight arms starts at radius 0.1 and reaches 0.3, curling by 0.6t²
                // radians. It droops as 0.22 − 0.2·sin(0.8πt), and its thickness tapers from 0.036
                // to 0.006.
                tube(500, { t -> (1 - t) * 0.03f + 0.006f },
                    grad(0xFFBA68C8.toInt(), 0xFFF8BBD0.toInt()),
                    { t -> val r = t * 0.2f + 0.1f; val curl = 0.6f * t * t; floatArrayOf((r * cos(curl + a)).toFloat(), 0.22f - sin(t * PI * 0.8).toFloat() * 0.2f, (r * sin(curl + a)).toFloat()) })
            }
        }

        // A base ellipsoid, then up to 260 spine lines on its upper half; the lines point outward
        // and up.
        add(out, "hedgehog", "Їжачок", "🦔", "Живі істоти", 0.25f, 0xFF8D6E63, anim = Anim.BREATHE) {
            ellipsoid(0f, 0.09f, 0f, 0.12f, 0.09f, 0.15f, 2000, { 0xFFD7CCC8.toInt() })
            // голки
            for (k in 0 until 260) {
                val a = rnd() * 2 * PI
                val ph = rnd() * PI / 2 * 0.95
                val x = (cos(ph) * 0.12 * cos(a)).toFloat()
                val z = (cos(ph) * 0.15 * sin(a)).toFloat() - 0.02f
                val y = (sin(ph) * 0.09 + 0.09).toFloat()
                // Skips candidates with z > 0.1, leaving the front clear for the cone, so fewer
                // than 260 lines are drawn.
                if (z > 0.1f) continue
                // Each line starts on the dome and ends at 1.35·x, y + 0.05 and 1.3·z − 0.02,
                // pointing outward from the centre. Every third line takes the darker colour.
                line(x, y, z, 1.35f * x, 0.05f + y, 1.3f * z - 0.02f, if (k % 3 == 0) 0xFF3E2723.toInt() else 0xFF795548.toInt())
            }
            // мордочка
            cone(0f, 0.07f, 0.13f, 0.04f, 0.1f, 200, one(0xFFD7CCC8))
            sphere(0f, 0.07f, 0.24f, 0.015f, 30, black)
            for (s in listOf(-1f, 1f)) sphere(s * 0.035f, 0.11f, 0.16f, 0.01f, 20, black)
        }

        // The tube's z goes as 0.14 + 0.06·sin(1.5πt) while y rises from 0.12 to 0.42, giving an
        // S-bend up to the head sphere at 0.44.
        add(out, "swan", "Лебідь", "🦢", "Живі істоти", 0.5f, 0xFFFFFFFF, anim = Anim.PADDLE) {
            ellipsoid(0f, 0.1f, 0f, 0.12f, 0.08f, 0.2f, 3000, { white })
            // крила
            for (s in listOf(-1f, 1f)) ellipsoid(s * 0.09f, 0.15f, -0.03f, 0.04f, 0.06f, 0.15f, 800, { 0xFFF5F5F5.toInt() })
            // шия-вигін
            tube(900, { 0.025f }, one(0xFFFAFAFA), { t -> floatArrayOf(0f, 0.3f * t + 0.12f, sin(t * PI * 1.5).toFloat() * 0.06f + 0.14f) })
            // голова
            sphere(0f, 0.44f, 0.17f, 0.035f, 250, white)
            // дзьоб
            cone(0f, 0.43f, 0.2f, 0.012f, 0.05f, 60, one(0xFFFF6F00))
            for (s in listOf(-1f, 1f)) sphere(s * 0.02f, 0.45f, 0.19f, 0.007f, 15, black)
        }

        // A body along z with a head sphere forward at z 0.22.
        add(out, "dragon", "Дракончик", "🐉", "Живі істоти", 0.5f, 0xFF00E676, anim = Anim.FLY) {
            // тіло-колба
            ellipsoid(0f, 0.25f, 0f, 0.08f, 0.08f, 0.2f, 2500, grad(0xFF1B5E20.toInt(), 0xFF69F0AE.toInt()))
            // голова
            sphere(0f, 0.32f, 0.22f, 0.07f, 700, 0xFF43A047.toInt())
            // ніс
            ellipsoid(0f, 0.3f, 0.3f, 0.035f, 0.03f, 0.05f, 200, { 0xFF66BB6A.toInt() })
            for (s in listOf(-1f, 1f)) {
                // очі
                sphere(s * 0.035f, 0.35f, 0.27f, 0.014f, 30, 0xFFFFEB3B.toInt())
                // роги
                cone(s * 0.03f, 0.37f, 0.18f, 0.012f, 0.06f, 50, one(0xFFFFA000))
                // крила
                for (i in 0 until 1500) {
                    val t = rnd(); val w = rnd()
                    // Each wing spans 0.06..0.40 on its side, lifts by 0.48·t·(1 − t) (0.12 at
                    // mid-span), and sweeps back with w. Samples with w > 0.85 form the trailing
                    // edge in the darker colour.
                    p((0.34f * t + 0.06f) * s, t * 0.12f * (1 - t) * 4f + 0.3f - 0.05f * w,
                        0.1f - 0.25f * w * (1 - 0.6f * t), if (w > 0.85f) 0xFF1B5E20.toInt() else 0xFF81C784.toInt())
                }
            }
            // хвіст
            tube(700, { t -> (1 - t) * 0.04f + 0.005f },
                grad(0xFF2E7D32.toInt(), 0xFF69F0AE.toInt()),
                { t -> floatArrayOf(sin(t * PI * 2).toFloat() * 0.08f, 0.25f - 0.08f * t, -0.2f - 0.3f * t) })
            // шипи на спині
            for (k in 0 until 6) cone(0f, 0.32f, 0.12f - k * 0.06f, 0.012f, 0.04f, 40, one(0xFFFF6D00))
        }

        // ── Природа ────────────────────────────────────
        add(out, "palm", "Пальма", "🌴", "Природа", 2.0f, 0xFF69F0AE) {
            // стовбур з кільцями
            tube(2500, { t -> 0.05f - 0.02f * t },
                { t -> val th = (16 * t).toInt(); if (th % 2 == 0) 0xFF8D6E63.toInt() else 0xFFA1887F.toInt() }, { t -> floatArrayOf(0.15f * t * t, 1.3f * t, 0f) })
            // крона — вигнуті листки
            for (k in 0 until 8) {
                // Eight leaf strips at 45° steps, each 0.6 long. Their width is ±0.07·sin(πt), and
                // they droop as 1.3 + 0.2t − 0.5t². The +0.15 in x matches the top of the trunk
                // tube, whose x is 0.15·t², which is 0.15 at t = 1.
                val a = k * 2 * PI / 8
                for (i in 0 until 500) {
                    val t = rnd(); val w = (rnd() - 0.5f) * 0.14f * sin(t * PI).toFloat()
                    val r = 0.6f * t
                    val x = (r * cos(a)).toFloat() + 0.15f - (w * sin(a)).toFloat()
                    val z = (r * sin(a)).toFloat() + (w * cos(a)).toFloat()
                    p(x, 0.2f * t + 1.3f - 0.5f * t * t, z, grad(0xFF1B5E20.toInt(), 0xFF76FF03.toInt())(t))
                }
            }
            // кокоси
            for (k in 0 until 3) sphere(cos(k * 2.1).toFloat() * 0.05f + 0.15f, 1.24f, sin(k * 2.1).toFloat() * 0.05f, 0.04f, 150, 0xFF5D4037.toInt())
        }

        // The stem's x wobbles by 0.02·sin(5t) as it rises to 0.45. Four tiny cones sit along it
        // at heights 0.1..0.34.
        add(out, "rose", "Троянда", "🌹", "Природа", 0.6f, 0xFFFF1744) {
            // стебло з шипами
            curve(40, 0xFF2E7D32.toInt()) { t -> floatArrayOf(sin(5 * t) * 0.02f, 0.45f * t, 0f) }
            for (k in 0 until 4) cone(0.01f, k * 0.08f + 0.1f, 0f, 0.006f, 0.02f, 20, one(0xFF1B5E20))
            // листя
            ellipsoid(0.07f, 0.2f, 0f, 0.07f, 0.012f, 0.035f, 300, { 0xFF388E3C.toInt() })
            // бутон: спіраль пелюсток
            for (k in 0 until 26) {
                // Each of the 26 petals turns 2.4 rad from the last, moves 0.004 outward and
                // 0.0015 lower, and grows 0.001 wider. This forms a spiral bud around y 0.52.
                val a = k * 2.4; val r = k * 0.004f + 0.012f; val y = 0.52f - k * 0.0015f
                ellipsoid((r * cos(a)).toFloat(), y, (r * sin(a)).toFloat(), k * 0.001f + 0.03f, 0.035f, 0.012f, 90, grad(0xFF880E4F.toInt(), 0xFFFF1744.toInt()))
            }
        }

        // The stem's x wobbles by 0.02·sin(4t) up to 0.42.
        add(out, "daisy", "Ромашка", "🌼", "Природа", 0.5f, 0xFFFFFFFF) {
            curve(30, 0xFF43A047.toInt()) { t -> floatArrayOf(sin(4 * t) * 0.02f, 0.42f * t, 0f) }
            // пелюстки по колу
            for (k in 0 until 18) {
                val a = k * 2 * PI / 18
                // Eighteen petals at 20° steps. Their x and z radii grow with |cos a| and |sin a|,
                // so each petal stretches along its own direction from the centre.
                ellipsoid((cos(a) * 0.07).toFloat(), 0.43f, (sin(a) * 0.07).toFloat(), abs(cos(a)).toFloat() * 0.05f + 0.012f, 0.006f,
                    abs(sin(a)).toFloat() * 0.05f + 0.012f, 120, { white })
            }
            // серцевина жовта
            ellipsoid(0f, 0.44f, 0f, 0.035f, 0.02f, 0.035f, 300, { 0xFFFFC107.toInt() })
            // листочок
            ellipsoid(0.05f, 0.18f, 0f, 0.05f, 0.01f, 0.02f, 150, { 0xFF43A047.toInt() })
        }

        add(out, "mountain", "Гора", "🏔️", "Природа", 0.8f, 0xFFE0E0E0) {
            // конус-гора зі сніговою шапкою
            for (i in 0 until 7000) {
                // t = 1 − √rnd puts more samples toward the base. noise = 1 + 0.15·sin(5a)·cos(9t)
                // adds five ridges around the 0.6 base radius.
                val t = 1 - sqrt(rnd()); val a = rnd() * 2 * PI
                val noise = sin(5 * a).toFloat() * 0.15f * cos(t * 9.0).toFloat() + 1.0f
                val r = (1 - t) * 0.6f * noise
                // Three colour bands by height fraction: white above 0.72, the middle colour for
                // 0.4..0.72, and the base colour below 0.4.
                val c = when { t > 0.72f -> white; t > 0.4f -> 0xFF8D8D8D.toInt(); else -> 0xFF4CAF50.toInt() }
                p(cos(a).toFloat() * r, 0.8f * t, sin(a).toFloat() * r, c)
            }
        }

        // A trunk up to 0.7, with four branch lines from 0.55.
        add(out, "oak", "Дуб", "🌳", "Природа", 1.8f, 0xFF2E7D32) {
            // товстий стовбур + кругла пишна крона
            cylinder(0f, 0f, 0f, 0.1f, 0.7f, 1800, false, one(0xFF5D4037))
            // Branch directions are k·90° + 0.4 rad, and each line ends at radius 0.35, height
            // 0.9.
            for (k in 0 until 4) { val a = k * 2 * PI / 4 + 0.4; line(0f, 0.55f, 0f, (cos(a) * 0.35).toFloat(), 0.9f, (sin(a) * 0.35).toFloat(), 0xFF5D4037.toInt()) } // гілки
            for (triple in listOf(Triple(0f, 1.1f, 0f), Triple(0.3f, 0.95f, 0.1f), Triple(-0.3f, 0.95f, -0.05f), Triple(0.05f, 0.95f, 0.3f), Triple(-0.05f, 0.95f, -0.3f))) {
                val (x, y, z) = triple
                // Five overlapping crown ellipsoids: one at the top (y 1.1) and four around it at
                // 0.95. They are followed by 8 small spheres scattered in a 0.6-wide box at
                // heights 0.75..0.95.
                ellipsoid(x, y, z, 0.32f, 0.26f, 0.32f, 1600, grad(0xFF1B5E20.toInt(), 0xFF558B2F.toInt()))
            }
            // жолуді
            for (k in 0 until 8) sphere((rnd() - 0.5f) * 0.6f, rnd() * 0.2f + 0.75f, (rnd() - 0.5f) * 0.6f, 0.02f, 40, 0xFF8D6E63.toInt())
        }

        // Six rays 60° apart start straight up (π/2) from the centre at y 0.3 and are 0.28 long.
        // They use a 0.004 point step instead of the default 0.006, so they are denser than most
        // lines.
        add(out, "snowflake", "Сніжинка", "❄️", "Природа", 0.6f, 0xFFB3E5FC, anim = Anim.SPIN) {
            // 6 променів
            for (k in 0 until 6) {
                val a = k * PI / 3 + PI / 2
                val dx = cos(a).toFloat(); val dy = sin(a).toFloat()
                line(0f, 0.3f, 0f, dx * 0.28f, 0.28f * dy + 0.3f, 0f, 0xFFE1F5FE.toInt(), 0.004f)
                // поперечні галочки
                for (j in 1 until 4) {
                    val d = j * 0.07f
                    val bx = d * dx; val by = d * dy + 0.3f
                    for (s in listOf(-1f, 1f)) {
                        val b = a + s * PI / 4
                        // Barbs at distances 0.07, 0.14 and 0.21 along each ray, at ±45°. Their
                        // lengths are 0.048, 0.036 and 0.024.
                        val l = 0.06f - j * 0.012f
                        line(bx, by, 0f, cos(b).toFloat() * l + bx, sin(b).toFloat() * l + by, 0f, 0xFFB3E5FC.toInt(), 0.004f)
                    }
                }
            }
            sphere(0f, 0.3f, 0f, 0.025f, 150, white)
        }

        // ── Космос ─────────────────────────────────────
        add(out, "astronaut", "Космонавт", "🧑‍🚀", "Космос", 0.6f, 0xFFFFFFFF, anim = Anim.HOVER) {
            // шолом — сфера з візиром
            for (i in 0 until 2500) {
                // A sphere of radius 0.1 at y 0.5, built from uniform u and angle.
                val u = rnd() * 2 - 1; val a = rnd() * 2 * PI
                val r = sqrt(maxOf(0f, 1 - u * u))
                val x = r * 0.1f * cos(a).toFloat(); val z = r * 0.1f * sin(a).toFloat()
                // Points with z > 0.04 and |u| < 0.55 form the front patch in the first colour;
                // the rest are white.
                val vis = z > 0.04f && abs(u) < 0.55f
                p(x, 0.1f * u + 0.5f, z, if (vis) 0xFFFFB300.toInt() else white)
            }
            // тіло-костюм
            ellipsoid(0f, 0.3f, 0f, 0.11f, 0.13f, 0.08f, 2000, { white })
            box(0f, 0.2f, -0.1f, 0.16f, 0.2f, 0.06f, 600, 0xFFB0BEC5.toInt())
            // руки і ноги
            for (s in listOf(-1f, 1f)) {
                ellipsoid(s * 0.14f, 0.3f, 0f, 0.035f, 0.1f, 0.035f, 400, { white })
                ellipsoid(s * 0.05f, 0.1f, 0f, 0.04f, 0.1f, 0.04f, 500, { white })
            }
            // прапор України на грудях
            box(0.05f, 0.34f, 0.08f, 0.04f, 0.015f, 0.005f, 40, uaBlue)
            // Two thin 40-point boxes stacked 0.015 apart at chest height, uaBlue above uaYellow.
            box(0.05f, 0.325f, 0.08f, 0.04f, 0.015f, 0.005f, 40, uaYellow)
        }

        // A box body centred on the origin in x and z, with its bottom at 0.15.
        add(out, "satellite", "Супутник", "🛰️", "Космос", 0.4f, 0xFFFFD54F, anim = Anim.SPIN) {
            // центральний куб
            box(0f, 0.15f, 0f, 0.14f, 0.14f, 0.14f, 1500, 0xFFFFB300.toInt(), 0xFFFFE082.toInt())
            // сонячні панелі
            for (s in listOf(-1f, 1f)) {
                for (i in 0 until 1500) {
                    val x = (rnd() * 0.35f + 0.1f) * s; val y = (rnd() - 0.5f) * 0.14f + 0.18f
                    // Grid lines fall where floor(|x|·30) or floor((y − 0.11)·30) is a multiple of
                    // 3. Since y is never below 0.11, the second term stays non-negative.
                    val grid = (abs(x) * 30).toInt() % 3 == 0 || ((y - 0.11f) * 30).toInt() % 3 == 0
                    p(x, y, 0f, if (grid) 0xFF90CAF9.toInt() else 0xFF1A237E.toInt())
                }
                line(0.07f * s, 0.18f, 0f, s * 0.1f, 0.18f, 0f, 0xFFBDBDBD.toInt())
            }
            // антена
            lathe(0f, 0.29f, 0f, 0.06f, 500, { t -> 0.06f * t + 0.02f }, one(0xFFECEFF1))
            // The lathe before this line widens from radius 0.02 to 0.08 over height 0.06, and
            // this line rises from its base to 0.4.
            line(0f, 0.29f, 0f, 0f, 0.4f, 0f, 0xFFBDBDBD.toInt())
        }

        // A sphere of radius 0.07 at y 0.15 for the centre.
        add(out, "black_hole", "Чорна діра", "🕳️", "Космос", 0.3f, 0xFFFF6D00, anim = Anim.SPIN) {
            // чорний центр + акреційний диск (градієнт)
            sphere(0f, 0.15f, 0f, 0.07f, 2000, 0xFF050505.toInt())
            for (i in 0 until 6000) {
                // t = √rnd pushes samples outward across the ring from radius 0.1 to 0.45. The
                // thickness (1 − t)·0.01 thins to nothing at the outer rim, and the colour follows
                // t.
                val t = sqrt(rnd()); val r = 0.35f * t + 0.1f; val a = rnd() * 2 * PI
                p(cos(a).toFloat() * r, (rnd() - 0.5f) * 0.01f * (1 - t) + 0.15f, sin(a).toFloat() * r,
                    grad(0xFFFFF8E1.toInt(), 0xFF6A1B9A.toInt())(t))
            }
            // світне кільце навколо горизонту
            for (i in 0 until 1500) {
                val a = rnd() * 2 * PI
                // A vertical ring of radius 0.09 in the x-y plane, just behind the centre at z
                // −0.01.
                p(cos(a).toFloat() * 0.09f, sin(a).toFloat() * 0.09f + 0.15f, -0.01f, 0xFFFFCC00.toInt())
            }
        }

        // The same Fibonacci layout as the Earth entry, with a different pattern.
        add(out, "mars", "Марс", "🔴", "Космос", 0.5f, 0xFFFF7043, anim = Anim.SPIN) {
            // планета-куля (Fibonacci) у червоно-коричневих тонах + полярна шапка
            val golden = (3 - sqrt(5.0)) * PI
            val n = 7000
            for (i in 0 until n) {
                val y = 1f - (i + 0.5f) * 2 / n
                val r = sqrt(maxOf(0f, 1 - y * y))
                val a = i * golden
                val x = cos(a).toFloat() * r; val z = sin(a).toFloat() * r
                val dark = sin(7 * x + 2) * cos(5 * z) + sin(9 * y) * 0.5f > 0.45f
                // Only y > 0.88 gets the cap colour, so there is a cap at the top and none at the
                // bottom.
                val c = when { y > 0.88f -> white; dark -> 0xFF8D3A1F.toInt(); else -> 0xFFE0643A.toInt() }
                p(x * 0.25f, y * 0.25f + 0.25f, 0.25f * z, c)
            }
        }

        // The head is two ellipsoids at 0.38 and 0.3; the mirrored parts per side follow.
        add(out, "alien", "Прибулець", "👽", "Космос", 0.5f, 0xFF76FF03, anim = Anim.HOVER) {
            // зелена голова
            ellipsoid(0f, 0.38f, 0f, 0.13f, 0.12f, 0.12f, 2500, { 0xFF9CCC65.toInt() })
            // нижня частина голови
            ellipsoid(0f, 0.3f, 0.02f, 0.08f, 0.07f, 0.08f, 800, { 0xFF9CCC65.toInt() })
            // For each side: an eye ellipsoid on the +z face, an antenna line with a sphere at
            // 0.61, and two limb lines.
            for (s in listOf(-1f, 1f)) {
                // очі — великі чорні
                ellipsoid(s * 0.05f, 0.37f, 0.1f, 0.04f, 0.025f, 0.02f, 300, { black })
                // антени
                line(s * 0.03f, 0.48f, 0f, s * 0.07f, 0.6f, 0f, 0xFF9CCC65.toInt())
                sphere(s * 0.07f, 0.61f, 0f, 0.018f, 60, 0xFFFFEB3B.toInt())
                // рука
                line(s * 0.05f, 0.18f, 0f, s * 0.12f, 0.08f, 0.04f, 0xFF9CCC65.toInt())
                // нога
                line(s * 0.03f, 0.08f, 0f, s * 0.04f, 0f, 0.02f, 0xFF9CCC65.toInt())
            }
            // тіло
            ellipsoid(0f, 0.15f, 0f, 0.05f, 0.08f, 0.04f, 600, { 0xFF7CB342.toInt() })
        }

        // ── Архітектура ────────────────────────────────
        add(out, "church", "Церква з банями", "⛪", "Архітектура", 1.2f, 0xFFFFD54F) {
            // об'єм храму
            box(0f, 0f, 0f, 0.6f, 0.45f, 0.45f, 4000, white, 0xFFBDBDBD.toInt())
            // профіль бані-цибулі
            val onion = { t: Float ->
                (sin(minOf(t / 0.75f, 1f) * PI).toFloat().pow(0.8f) + 0.35f) * 0.11f * (1f - maxOf(0f, t - 0.75f) * 3.5f)
            }
            // Three domes at x −0.2, 0, 0.2; the middle one is scaled by k = 1.3 and uses gold.
            // onion(t) peaks at t 0.375 with radius 1.35·0.11 ≈ 0.149. Above t 0.75 it shrinks
            // linearly to about 0.0048 at t = 1. Each dome starts on its drum top at 0.45 + 0.12k,
            // and the cross at 0.45 + 0.34k sits exactly on the dome's top.
            for ((px, big) in listOf(-0.2f to false, 0f to true, 0.2f to false)) {
                val k = if (big) 1.3f else 1f
                // барабан
                cylinder(px, 0.45f, 0f, k * 0.07f, k * 0.12f, 500, false, one(0xFFFFFFFF))
                // купол
                lathe(px, 0.12f * k + 0.45f, 0f, k * 0.22f, 1400, { t -> onion(t) * k },
                    { t -> if (big) gold else grad(0xFF2E7D32.toInt(), 0xFF66BB6A.toInt())(t) })
                // хрест
                val top = 0.34f * k + 0.45f
                line(px, top, 0f, px, top + 0.1f, 0f, gold)
                line(px - 0.03f, top + 0.07f, 0f, px + 0.03f, top + 0.07f, 0f, gold)
            }
            // двері
            box(0f, 0f, 0.226f, 0.12f, 0.24f, 0.01f, 200, 0xFF6D4C41.toInt())
        }

        // A deck box 1.6 long at height 0.18, then an arch pair and its hangers.
        add(out, "bridge", "Міст", "🌉", "Архітектура", 0.5f, 0xFFFF7043) {
            // полотно + дугові арки + підвіси + поручні
            box(0f, 0.18f, 0f, 1.6f, 0.04f, 0.22f, 3000, 0xFF78909C.toInt())
            for (sgn in listOf(-1f, 1f)) {
                // арка
                curve(80, 0xFFFF7043.toInt()) { t -> floatArrayOf(1.6f * t + -0.8f, sin(t * PI).toFloat() * 0.3f + 0.2f, 0.1f * sgn) }
                // підвіси
                for (k in 1 until 12) {
                    // Hanger k sits at x = k·1.6/12 − 0.8 and rises to the same sin formula the
                    // arch curve uses. If the curve changes, the hangers miss the arch.
                    val x = k * 1.6f / 12f + -0.8f; val y = 0.2f + sin(k * PI / 12.0).toFloat() * 0.3f
                    line(x, 0.22f, sgn * 0.1f, x, y, sgn * 0.1f, 0xFFFFAB91.toInt())
                }
                // поручні
                line(-0.8f, 0.26f, sgn * 0.11f, 0.8f, 0.26f, sgn * 0.11f, 0xFFB0BEC5.toInt())
            }
            // опори
            for (x in listOf(-0.8f, 0.8f)) box(x, 0f, 0f, 0.1f, 0.2f, 0.26f, 400, 0xFF90A4AE.toInt())
        }

        // A shaft with a 0.4 square footprint, 1.8 tall; each sample picks one of four walls.
        add(out, "skyscraper", "Хмарочос", "🏙️", "Архітектура", 2.0f, 0xFF4FC3F7) {
            // фасад з сітчастою текстурою (вікна)
            for (i in 0 until 9000) {
                val y = rnd() * 1.8f; val q = rnd() - 0.5f
                val (x, z) = when ((rnd() * 4).toInt()) {
                    0 -> (0.4f * q) to -0.2f
                    1 -> (0.4f * q) to 0.2f
                    2 -> -0.2f to (0.4f * q)
                    else -> 0.2f to (0.4f * q)
                }
                // A point is on a window when its row floor(30y) is not a multiple of 3 and its
                // column floor((q + 0.5)·14) is even.
                val lit = (y * 30).toInt() % 3 != 0 && ((q + 0.5f) * 14).toInt() % 2 == 0
                // частина вікон світиться
                val on = lit && ((30 * y).toInt() * 7 + ((0.5f + q) * 14).toInt() * 3) % 5 != 0
                p(x, y, z, if (on) 0xFFFFF59D.toInt() else if (lit) 0xFF0D47A1.toInt() else 0xFF455A64.toInt())
            }
            // дах і антена
            box(0f, 1.8f, 0f, 0.3f, 0.06f, 0.3f, 300, 0xFF37474F.toInt())
            line(0f, 1.86f, 0f, 0f, 2.1f, 0f, 0xFFFF1744.toInt())
            sphere(0f, 2.1f, 0f, 0.015f, 40, 0xFFFF1744.toInt())
        }

        // y accumulates the tier stack: each tier adds 0.18 of box and 0.1 of roof. Four tiers end
        // at y 1.12, with box widths 0.5, 0.41, 0.32 and 0.23.
        add(out, "pagoda", "Пагода", "🏯", "Архітектура", 1.2f, 0xFFE53935) {
            // 4 яруси зменшуються вгору
            var y = 0f
            for (k in 0 until 4) {
                val w = 0.5f - k * 0.09f
                // ярус
                box(0f, y, 0f, w, 0.18f, w, 1000, 0xFFFFF3E0.toInt(), 0xFFB71C1C.toInt())
                y += 0.18f
                // дах із загнутими кутами
                for (i in 0 until 1200) {
                    val t = rnd()
                    val hw = (w * 0.5f + 0.12f) * (1 - t) + 0.05f * t
                    val q = rnd() * 2 - 1
                    val side = (rnd() * 4).toInt()
                    val (px, pz) = when (side) {
                        0 -> (q * hw) to -hw
                        1 -> (q * hw) to hw
                        2 -> -hw to (q * hw)
                        else -> hw to (q * hw)
                    }
                    // The roof's half-width shrinks from w/2 + 0.12 at the eaves to 0.05 at the
                    // top. The |q|³ term lifts points near the corners by up to 0.03, most at the
                    // eaves.
                    val flare = abs(q).pow(3f) * 0.03f * (1 - t)
                    p(px, t * 0.1f + y + flare, pz, 0xFFC62828.toInt())
                }
                y += 0.1f
            }
            // шпиль зі сферами
            line(0f, y, 0f, 0f, y + 0.15f, 0f, gold)
            for (k in 0 until 4) sphere(0f, y + 0.03f + k * 0.03f, 0f, 0.015f, 30, gold)
        }

        // A capped base and a thin uncapped pole from 0.12 to 1.32.
        add(out, "streetlamp", "Вуличний ліхтар", "💡", "Архітектура", 1.6f, 0xFFFFE082) {
            // основа + стовп
            cylinder(0f, 0f, 0f, 0.07f, 0.12f, 500, true, one(0xFF263238))
            cylinder(0f, 0.12f, 0f, 0.025f, 1.2f, 1200, false, one(0xFF37474F))
            // ліхтар-куб зі світлом
            for (i in 0 until 1500) {
                // A square frustum from y 1.32 to 1.52 whose half-width grows from 0.08 to 0.11
                // upward, with a sphere inside at 1.42 and a cone cap on top.
                val t = rnd(); val hw = 0.03f * t + 0.08f
                val q = rnd() * 2 - 1
                val side = (rnd() * 4).toInt()
                val (px, pz) = when (side) {
                    0 -> (q * hw) to -hw
                    1 -> (q * hw) to hw
                    2 -> -hw to (q * hw)
                    else -> hw to (q * hw)
                }
                p(px, 0.2f * t + 1.32f, pz, 0xFFFFF176.toInt())
            }
            // лампа
            sphere(0f, 1.42f, 0f, 0.05f, 300, 0xFFFFFDE7.toInt())
            // дашок
            cone(0f, 1.52f, 0f, 0.14f, 0.1f, 500, one(0xFF263238))
            // кільце-декор
            torus(0f, 0.9f, 0f, 0.06f, 0.012f, 300, false, one(0xFF37474F))
        }

        // ── Фігури ─────────────────────────────────────
        add(out, "mobius", "Стрічка Мебіуса", "➰", "Фігури", 0.4f, 0xFF18FFFF, anim = Anim.SPIN) {
            // The parametric form (1 + v/2·cos(u/2))·(cos u, sin u) with height v/2·sin(u/2),
            // scaled by 0.2 and lifted 0.2. Here v spans ±0.2 and the hue follows u/2π.
            for (i in 0 until 6000) {
                val u = rnd() * 2 * PI; val v = (rnd() - 0.5f) * 0.4f
                val r = 1 + v / 2 * cos(u / 2)
                p((r * 0.2 * cos(u)).toFloat(), (v * 0.2 / 2 * sin(u / 2) + 0.2).toFloat(),
                    (0.2 * r * sin(u)).toFloat(), rainbow((u / (2 * PI)).toFloat()))
            }
        }

        add(out, "icosa", "Ікосаедр", "💠", "Фігури", 0.5f, 0xFF7C4DFF, anim = Anim.HOVER) {
            // The twelve vertices are cyclic permutations of (0, ±1, ±phi), all of length √(1 +
            // phi²).
            val phi = ((1 + sqrt(5.0)) / 2).toFloat()
            val raw = listOf(
                floatArrayOf(-1f, phi, 0f), floatArrayOf(1f, phi, 0f), floatArrayOf(-1f, -phi, 0f), floatArrayOf(1f, -phi, 0f),
                floatArrayOf(0f, -1f, phi), floatArrayOf(0f, 1f, phi), floatArrayOf(0f, -1f, -phi), floatArrayOf(0f, 1f, -phi),
                floatArrayOf(phi, 0f, -1f), floatArrayOf(phi, 0f, 1f), floatArrayOf(-phi, 0f, -1f), floatArrayOf(-phi, 0f, 1f)
            )
            // s rescales each vertex to distance 0.25 from (0, 0.25, 0), so the solid rests with
            // its lowest vertices near y 0.
            val s = 0.25f / sqrt(1 + phi * phi)
            val v = raw.map { floatArrayOf(it[0] * s, it[1] * s + 0.25f, it[2] * s) }
            val faces = listOf(
                intArrayOf(0, 11, 5), intArrayOf(0, 5, 1), intArrayOf(0, 1, 7), intArrayOf(0, 7, 10), intArrayOf(0, 10, 11),
                intArrayOf(1, 5, 9), intArrayOf(5, 11, 4), intArrayOf(11, 10, 2), intArrayOf(10, 7, 6), intArrayOf(7, 1, 8),
                intArrayOf(3, 9, 4), intArrayOf(3, 4, 2), intArrayOf(3, 2, 6), intArrayOf(3, 6, 8), intArrayOf(3, 8, 9),
                intArrayOf(4, 9, 5), intArrayOf(2, 4, 11), intArrayOf(6, 2, 10), intArrayOf(8, 6, 7), intArrayOf(9, 8, 1)
            )
            // Each of the 20 faces gets 250 points, with hue i/60 + 0.6, which runs from 0.6 to
            // about 0.917. A shared edge is drawn once for each of its two faces.
            faces.forEachIndexed { i, f ->
                tri(v[f[0]], v[f[1]], v[f[2]], 250, rainbow(i / 60f + 0.6f))
                for (k in 0 until 3) line(v[f[k]][0], v[f[k]][1], v[f[k]][2], v[f[(k + 1) % 3]][0], v[f[(k + 1) % 3]][1], v[f[(k + 1) % 3]][2], white)
            }
        }

        // The tube centre spirals three turns (6π). Its radius grows from 0.02 to 0.14 as it
        // descends from 0.4 to 0.1, and the thickness grows quadratically from 0.005 to 0.075.
        add(out, "shell", "Мушля", "🐚", "Фігури", 0.4f, 0xFFFFAB91) {
            tube(6000, { t -> 0.07f * t * t + 0.005f },
                grad(0xFFFFE0B2.toInt(), 0xFFFF8A65.toInt()),
                { t -> val a = t * (6 * PI); val r = 0.12f * t + 0.02f; floatArrayOf((r * cos(a)).toFloat(), 0.4f - 0.3f * t, (r * sin(a)).toFloat()) })
        }

        // Points are spread over six faces of a 0.4 cube sitting on y 0.
        add(out, "rubik", "Кубик Рубіка", "🧩", "Фігури", 0.4f, 0xFFFFFFFF) {
            val cols = intArrayOf(white, 0xFFFFD600.toInt(), 0xFFD50000.toInt(), 0xFFFF6D00.toInt(), 0xFF2962FF.toInt(), 0xFF00C853.toInt())
            for (i in 0 until 9000) {
                // minOf clamps the case where rnd() returns exactly 1, since 6 would otherwise
                // fall outside the six colours.
                val face = minOf((rnd() * 6).toInt(), 5)
                val a = rnd(); val b = rnd()
                // a·3 % 1 is the position inside one of three cells. Within 0.08 of a cell border
                // the point becomes black, forming the 3×3 seams.
                val ga = a * 3 % 1f; val gb = 3 * b % 1f
                // чорні шви між квадратиками
                val gap = ga < 0.08f || ga > 0.92f || gb < 0.08f || gb > 0.92f
                val c = if (gap) black else cols[face]
                val u = (a - 0.5f) * 0.4f; val w = (b - 0.5f) * 0.4f
                when (face) {
                    0 -> p(u, 0.4f, w, c)
                    1 -> p(u, 0f, w, c)
                    2 -> p(u, w + 0.2f, 0.2f, c)
                    3 -> p(u, 0.2f + w, -0.2f, c)
                    4 -> p(0.2f, w + 0.2f, u, c)
                    else -> p(-0.2f, 0.2f + w, u, c)
                }
            }
        }

        // Fourteen small spheres jittered within ±0.04 of (0, 0.25, 0), with the colour
        // alternating by k.
        add(out, "atom", "Атом", "⚛️", "Фігури", 0.5f, 0xFF18FFFF, anim = Anim.SPIN) {
            // ядро
            for (k in 0 until 14) sphere((rnd() - 0.5f) * 0.08f, (rnd() - 0.5f) * 0.08f + 0.25f, 0.08f * (rnd() - 0.5f), 0.03f, 120, if (k % 2 == 0) 0xFFFF5252.toInt() else 0xFF448AFF.toInt())
            // 3 еліптичні орбіти з електронами
            for (o in 0 until 3) {
                val tilt = o * PI / 3
                for (i in 0 until 1200) {
                    val a = rnd() * 2 * PI
                    val x = cos(a) * 0.24; val y = sin(a) * 0.09
                    // Each orbit is an ellipse 0.24 by 0.09, turned by tilt (0°, 60°, 120°) about
                    // the vertical axis. Its y offset is also spread into x and z at 0.3 scale.
                    // One sphere per orbit sits at angle 2.1·o.
                    p((cos(tilt) * x - sin(tilt) * y * 0.3).toFloat(), (0.25 + y).toFloat(), (sin(tilt) * x + cos(tilt) * y * 0.3).toFloat(), 0xFF80DEEA.toInt())
                }
                val a = 2.1 * o
                val x = 0.24 * cos(a); val y = sin(a) * 0.09
                sphere((cos(tilt) * x - sin(tilt) * y * 0.3).toFloat(), (y + 0.25).toFloat(), (sin(tilt) * x + cos(tilt) * y * 0.3).toFloat(), 0.018f, 60, 0xFF18FFFF.toInt())
            }
        }

        // ── Свято ──────────────────────────────────────
        add(out, "snowman", "Сніговик", "⛄", "Свято", 0.8f, 0xFFE3F2FD) {
            // три кулі + морквяний ніс + очі + гудзики
            sphere(0f, 0.18f, 0f, 0.18f, 3000, white)
            // Three spheres stacked at 0.18, 0.45 and 0.65 with radii 0.18, 0.13 and 0.09, each
            // overlapping the one below.
            sphere(0f, 0.45f, 0f, 0.13f, 2000, white)
            sphere(0f, 0.65f, 0f, 0.09f, 1300, white)
            cone(0f, 0.65f, 0.09f, 0.015f, 0.08f, 100, one(0xFFFF6D00))
            p(0f, 0.65f, 0.17f, 0xFFFF6D00.toInt())
            for (s in listOf(-1f, 1f)) sphere(0.03f * s, 0.68f, 0.08f, 0.01f, 30, black)
            // гудзики
            for (k in 0 until 3) sphere(0f, k * 0.07f + 0.38f, 0.13f - abs(k - 1) * 0.015f, 0.012f, 30, black)
            // шарфик червоний
            torus(0f, 0.57f, 0f, 0.1f, 0.02f, 700, false, one(0xFFE53935))
            // капелюх-циліндр
            cylinder(0f, 0.72f, 0f, 0.06f, 0.1f, 500, true, one(0xFF212121))
            disc(0f, 0.72f, 0f, 0.1f, 300, 0xFF212121.toInt())
            // руки-гілки
            for (s in listOf(-1f, 1f)) line(s * 0.12f, 0.47f, 0f, s * 0.3f, 0.6f, 0f, 0xFF6D4C41.toInt())
        }

        // A ribbed sphere 0.22 wide and 0.15 tall, with a small cylinder on top.
        add(out, "pumpkin", "Гарбуз", "🎃", "Свято", 0.4f, 0xFFFF6D00) {
            // ребриста куля з вирізаними очима й ротом + хвостик
            for (i in 0 until 6000) {
                val u = rnd() * 2 - 1; val a = rnd() * 2 * PI
                // rib = 1 + 0.08·cos 8a gives eight lobes around the body, and the gradient input
                // |cos 4a| shades them.
                val rib = cos(8 * a).toFloat() * 0.08f + 1.0f
                val r = sqrt(maxOf(0f, 1 - u * u)) * 0.22f * rib
                val x = cos(a).toFloat() * r; val z = sin(a).toFloat() * r; val y = 0.15f * u + 0.16f
                val eye = listOf(floatArrayOf(0.07f, 0.2f), floatArrayOf(-0.07f, 0.2f))
                    .any { abs(x - it[0]) < 0.03f && abs(y - it[1]) < 0.03f } || (abs(y - 0.1f) < 0.02f && abs(x) < 0.1f)
                // Two 0.06 squares at (±0.07, 0.2) and a strip at y 0.1 are recoloured only where
                // z > 0.12, on the front. The list of squares is rebuilt for every point.
                p(x, y, z, if (z > 0.12f && eye) 0xFFFFEB3B.toInt() else grad(0xFFE65100.toInt(), 0xFFFF9800.toInt())(abs(cos(4 * a).toFloat())))
            }
            cylinder(0f, 0.3f, 0f, 0.025f, 0.07f, 200, true, one(0xFF558B2F))
        }

        // The flame lathe's radius is 0.002 + 0.025·sin(π·min(1, 1.3t)). It peaks near t 0.385 and
        // stays 0.002 from t ≈ 0.77 up, where min clamps to 1.
        add(out, "candle", "Свічка", "🕯️", "Свято", 0.4f, 0xFFFFE082) {
            // циліндр воску + ґніт + полум'я + підставка
            cylinder(0f, 0f, 0f, 0.06f, 0.28f, 2500, true, grad(0xFFFFF8E1.toInt(), 0xFFFFECB3.toInt()))
            // ґніт
            line(0f, 0.28f, 0f, 0f, 0.31f, 0f, black)
            // полум'я
            lathe(0f, 0.3f, 0f, 0.1f, 900, { t -> sin(minOf(1f, 1.3f * t) * PI).toFloat() * 0.025f + 0.002f }, { t -> grad(0xFFFF6D00.toInt(), 0xFFFFF59D.toInt())(t) })
            // підставка-диск
            disc(0f, 0f, 0f, 0.1f, 400, gold)
        }

        // The radius is (1 − t)^2.2·0.13 + 0.05 + 0.02·(1 − t), which is 0.2 at the rim (t = 0)
        // and 0.05 at the top, over height 0.32.
        add(out, "bell", "Дзвоник", "🔔", "Свято", 0.45f, 0xFFFFD740) {
            // корпус + язик + вушко + бантик
            lathe(0f, 0.05f, 0f, 0.32f, 5000, { t -> (1 - t).pow(2.2f) * 0.13f + 0.05f + (1 - t) * 0.02f },
                { t -> grad(0xFFFFA000.toInt(), 0xFFFFE57F.toInt())(t) })
            // язик
            sphere(0f, 0.04f, 0f, 0.035f, 200, 0xFFFFB300.toInt())
            // вушко
            torus(0f, 0.4f, 0f, 0.03f, 0.008f, 200, true, one(0xFFFFB300))
            // бантик
            for (s in listOf(-1f, 1f)) ellipsoid(s * 0.06f, 0.42f, 0f, 0.05f, 0.03f, 0.02f, 300, { 0xFFE53935.toInt() })
        }

        // An uncapped band of radius 0.2 and height 0.1.
        add(out, "crown", "Корона", "👑", "Свято", 0.35f, 0xFFFFD740) {
            // кільце-стрічка + зуби з намистинами
            cylinder(0f, 0f, 0f, 0.2f, 0.1f, 2500, false, one(0xFFFFC107))
            for (k in 0 until 8) {
                // Each of the eight triangles spans two neighbouring 45° steps at y 0.1 and rises
                // to 0.25 at the middle angle am. Its top sphere's colour cycles through three
                // values by k % 3.
                val a1 = k * 2 * PI / 8; val a2 = (k + 1) * 2 * PI / 8; val am = (a1 + a2) / 2
                tri(floatArrayOf((cos(a1) * 0.2).toFloat(), 0.1f, (sin(a1) * 0.2).toFloat()),
                    floatArrayOf((cos(a2) * 0.2).toFloat(), 0.1f, (sin(a2) * 0.2).toFloat()),
                    floatArrayOf((cos(am) * 0.2).toFloat(), 0.25f, (sin(am) * 0.2).toFloat()), 250, 0xFFFFD54F.toInt())
                sphere((cos(am) * 0.2).toFloat(), 0.26f, (sin(am) * 0.2).toFloat(), 0.018f, 50,
                    listOf(0xFFE53935, 0xFF1E88E5, 0xFF43A047)[k % 3].toInt())
                // намистини по кільцю
                sphere((cos(a1) * 0.205).toFloat(), 0.05f, (sin(a1) * 0.205).toFloat(), 0.012f, 30, 0xFFE91E63.toInt())
            }
        }

        // The cup's radius is 0.05 + 0.13·√t, widening fastest just above its base at 0.22.
        add(out, "trophy", "Кубок", "🏆", "Свято", 0.5f, 0xFFFFD740) {
            // чаша
            lathe(0f, 0.22f, 0f, 0.26f, 4000, { t -> sqrt(t) * 0.13f + 0.05f }, { t -> grad(0xFFFFA000.toInt(), 0xFFFFE57F.toInt())(t) })
            // ніжка
            cylinder(0f, 0.08f, 0f, 0.025f, 0.14f, 400, false, one(0xFFFFB300))
            // основа
            box(0f, 0f, 0f, 0.2f, 0.08f, 0.2f, 800, 0xFF5D4037.toInt(), gold)
            // ручки
            for (s in listOf(-1f, 1f)) {
                // Each handle is a half circle: at t = 0 it is at (±0.17, 0.23), at t = 0.5 it
                // bulges to x ±0.25, and at t = 1 it ends at (±0.17, 0.51).
                tube(400, { 0.012f }, one(0xFFFFC107),
                    { t -> val a = t * PI; floatArrayOf((sin(a).toFloat() * 0.08f + 0.17f) * s, cos(a).toFloat() * 0.14f * -1f + 0.3f + 0.07f, 0f) })
            }
        }

        // ── Транспорт ──────────────────────────────────
        add(out, "bicycle", "Велосипед", "🚲", "Транспорт", 0.6f, 0xFFFF1744, anim = Anim.PADDLE) {
            // два колеса + рама + сідло + кермо
            wheel(0f, 0.18f, 0.28f, 0.18f, 1500, 0xFF212121.toInt(), 12)
            // Wheels lie in the y-z plane at z ±0.28, with radius 0.18 and 12 spokes each, so the
            // frame points along z.
            wheel(0f, 0.18f, -0.28f, 0.18f, 1500, 0xFF212121.toInt(), 12)
            // рама
            val red = 0xFFE53935.toInt()
            // Six frame lines joining the rear hub, the crank (0, 0.2, 0), the seat node (0, 0.42,
            // −0.06), the head node (0, 0.42, 0.2) and the front hub.
            for ((a, b) in listOf(
                floatArrayOf(0f, 0.18f, -0.28f) to floatArrayOf(0f, 0.2f, 0f),
                floatArrayOf(0f, 0.2f, 0f) to floatArrayOf(0f, 0.42f, -0.06f),
                floatArrayOf(0f, 0.42f, -0.06f) to floatArrayOf(0f, 0.42f, 0.2f),
                floatArrayOf(0f, 0.2f, 0f) to floatArrayOf(0f, 0.42f, 0.2f),
                floatArrayOf(0f, 0.42f, 0.2f) to floatArrayOf(0f, 0.18f, 0.28f),
                floatArrayOf(0f, 0.18f, -0.28f) to floatArrayOf(0f, 0.42f, -0.06f)))
                line(a[0], a[1], a[2], b[0], b[1], b[2], red)
            // кермо
            line(0f, 0.42f, 0.2f, 0f, 0.5f, 0.18f, 0xFF9E9E9E.toInt())
            line(-0.1f, 0.5f, 0.18f, 0.1f, 0.5f, 0.18f, 0xFF9E9E9E.toInt())
            // сідло
            ellipsoid(0f, 0.46f, -0.08f, 0.03f, 0.012f, 0.06f, 200, { black })
            // каретка педалей
            sphere(0f, 0.2f, 0f, 0.03f, 80, 0xFF9E9E9E.toInt())
        }

        // A balloon body centred at y 1.0.
        add(out, "air_balloon", "Повітряна куля", "🎈", "Транспорт", 1.4f, 0xFFFF4081, anim = Anim.HOVER) {
            // куля + корзина + стропи
            for (i in 0 until 7000) {
                val u = rnd() * 2 - 1; val a = rnd() * 2 * PI
                // For u < 0, the bottom half, the radius narrows by up to 35%. floor(a/2π·8) % 8
                // picks one of eight hues. The % 8 covers a sample whose angle reaches exactly 2π.
                val r = sqrt(maxOf(0f, 1 - u * u)) * 0.4f * (1.0f - maxOf(0f, -u) * 0.35f)
                // 8 кольорових клинів
                p(cos(a).toFloat() * r, 0.42f * u + 1.0f, sin(a).toFloat() * r, rainbow((a / (2 * PI) * 8).toInt() % 8 / 8f))
            }
            // корзина
            box(0f, 0f, 0f, 0.18f, 0.14f, 0.18f, 900, 0xFF8D6E63.toInt(), 0xFF5D4037.toInt())
            // стропи
            for (sx in listOf(-1f, 1f)) for (sz in listOf(-1f, 1f)) line(sx * 0.09f, 0.14f, sz * 0.09f, sx * 0.2f, 0.62f, sz * 0.2f, 0xFFBCAAA4.toInt())
        }

        // A hull 0.6 long with two triangular sails in the x = 0 plane, and a small uaBlue
        // triangle at the mast top.
        add(out, "sailboat", "Кораблик", "⛵", "Транспорт", 0.6f, 0xFF40C4FF, anim = Anim.PADDLE) {
            // корпус + щогла + вітрила
            for (i in 0 until 3000) {
                val t = rnd() * 2 - 1; val a = rnd() * PI
                val w = sqrt(maxOf(0f, 1 - t * t)) * 0.12f
                // a in 0..π traces a half-pipe below y 0.1, with half-width 0.12·√(1 − t²)
                // tapering to the ends. Points near the rim (a < 0.4 or a > π − 0.4) are white.
                p(cos(a).toFloat() * w, 0.1f - sin(a).toFloat() * 0.1f * sqrt(maxOf(0f, 1 - t * t)), 0.3f * t,
                    if (a < 0.4 || a > PI - 0.4) white else 0xFF8D6E63.toInt())
            }
            // щогла
            line(0f, 0.1f, 0f, 0f, 0.6f, 0f, 0xFF5D4037.toInt())
            // вітрила
            tri(floatArrayOf(0f, 0.15f, 0.02f), floatArrayOf(0f, 0.58f, 0.02f), floatArrayOf(0f, 0.15f, 0.25f), 1500, white)
            tri(floatArrayOf(0f, 0.2f, -0.02f), floatArrayOf(0f, 0.5f, -0.02f), floatArrayOf(0f, 0.2f, -0.18f), 900, 0xFFFFCDD2.toInt())
            // прапор
            tri(floatArrayOf(0f, 0.6f, 0f), floatArrayOf(0f, 0.56f, 0f), floatArrayOf(0f, 0.58f, -0.08f), 80, uaBlue)
        }

        // A body 1.2 long along z. Its half-width is 0.04·√(1 − t²), and its height is 0.15·(1 −
        // t²), because the taper factor is applied twice in y.
        add(out, "plane", "Літачок", "✈️", "Транспорт", 0.3f, 0xFFFFFFFF, Anim.FLY) {
            // фюзеляж
            for (i in 0 until 8000) {
                val t = rnd() * 2 - 1
                val hx = 0.04f * sqrt(1 - t * t); val hy = 0.15f * sqrt(1 - t * t)
                val a = rnd() * 2 * PI.toFloat()
                p(hx * cos(a), 0.12f + hy * sin(a) * sqrt(1 - t * t), t * 0.6f, white)
            }
            box(0f, 0.15f, -0.05f, 0.4f, 0.03f, 0.4f, 550, white) // крила
            box(0f, 0.14f, 0.23f, 0.3f, 0.02f, 0.1f, 220, uaBlue) // прапор України на хвості
            box(0f, 0.155f, 0.23f, 0.3f, 0.02f, 0.06f, 220, 0xFFFFD60A.toInt())
            // Seven spheres behind the tail box, from z 0.3 back to −0.06. They shrink from radius
            // 0.07 to 0.04 and climb from y 0.1 to about 0.2.
            for (k in 0 until 7) {
                sphere(0f, 0.1f + (k / 7f) * 0.12f, 0.3f - k * 0.06f, 0.07f - k * 0.005f, 350, 0xFFE8E8E8.toInt())
            }
        }

        // Four walls of a 0.24 by 0.8 box from y 0.08 to 0.48, then a roof box, a two-segment line
        // on top, four wheels and a front sphere.
        add(out, "tram", "Львівський трамвай", "🚋", "Транспорт", 0.6f, 0xFFFFD600, anim = Anim.PADDLE) {
            for (i in 0 until 7000) {
                val y = rnd() * 0.4f + 0.08f; val q = rnd() - 0.5f
                val (px, pz) = when ((rnd() * 4).toInt()) {
                    0 -> (0.24f * q) to -0.4f; 1 -> (0.24f * q) to 0.4f
                    2 -> -0.12f to (0.8f * q); else -> 0.12f to (0.8f * q)
                }
                // Window band from 0.3 to 0.44. On the side walls, floor(|pz|·20) % 3 == 0 leaves
                // posts. On the end walls |pz| = 0.4 gives 8 % 3 = 2, so the whole band there
                // counts as window.
                val window = y > 0.3f && y < 0.44f && (abs(pz) * 20).toInt() % 3 != 0
                p(px, y, pz, if (window) 0xFFB3E5FC.toInt() else if (y < 0.18f) 0xFFD32F2F.toInt() else 0xFFFFD600.toInt())
            }
            // дах
            box(0f, 0.48f, 0f, 0.24f, 0.02f, 0.8f, 800, 0xFFBDBDBD.toInt())
            // струмоприймач
            line(0f, 0.5f, 0f, 0f, 0.6f, -0.08f, 0xFF424242.toInt())
            line(0f, 0.6f, -0.08f, 0f, 0.62f, 0.04f, 0xFF424242.toInt())
            // колеса
            for (z in listOf(-0.28f, 0.28f)) for (s in listOf(-1f, 1f)) wheel(s * 0.1f, 0.05f, z, 0.05f, 150, 0xFF212121.toInt())
            // фара
            sphere(0f, 0.2f, 0.405f, 0.02f, 40, 0xFFFFF9C4.toInt())
        }

        // ── Їжа ────────────────────────────────────────
        add(out, "icecream", "Морозиво", "🍦", "Їжа", 0.5f, 0xFFF48FB1) {
            // вафельний конус + 3 кулі смаків + вишенька
            for (i in 0 until 2500) {
                // Points on a cone whose apex is at the origin, widening to radius 0.07 at y 0.25.
                // t is uniform, so points are denser toward the apex.
                val t = rnd(); val a = rnd() * 2 * PI
                val r = 0.07f * t
                val grid = sin(a * 10 + t * 20).toFloat() > 0.8f || sin(10 * a - 20 * t).toFloat() > 0.8f
                p(cos(a).toFloat() * r, 0.25f * t, sin(a).toFloat() * r, if (grid) 0xFF8D6E63.toInt() else 0xFFD7A86E.toInt())
            }
            // кулі
            sphere(0f, 0.3f, 0f, 0.075f, 1300, 0xFFF8BBD0.toInt())
            sphere(0f, 0.39f, 0f, 0.065f, 1000, 0xFFFFF8E1.toInt())
            sphere(0f, 0.46f, 0f, 0.05f, 700, 0xFF6D4C41.toInt())
            sphere(0f, 0.52f, 0f, 0.02f, 60, 0xFFD50000.toInt())
        }

        // The cup is a lathe from radius 0.06 to 0.09, 0.14 tall. The final three curves pass
        // false for withLines, so they add points but no segments.
        add(out, "coffee", "Кава", "☕", "Їжа", 0.25f, 0xFF8D6E63) {
            // чашка + ручка-тор + блюдечко + пара
            lathe(0f, 0f, 0f, 0.14f, 3000, { t -> 0.03f * t + 0.06f }, one(0xFFFAFAFA))
            // кава
            disc(0f, 0.13f, 0f, 0.085f, 700, 0xFF6D4C41.toInt())
            // пінка
            for (i in 0 until 300) {
                val a = rnd() * 2 * PI; val r = sqrt(rnd()) * 0.03f
                p(cos(a).toFloat() * r, 0.132f, sin(a).toFloat() * r + 0.005f, 0xFFFFF3E0.toInt())
            }
            // ручка
            torus(0.1f, 0.07f, 0f, 0.035f, 0.01f, 400, true, one(0xFFFAFAFA))
            // блюдечко
            disc(0f, 0f, 0f, 0.13f, 600, 0xFFECEFF1.toInt())
            // пара-стрічки
            for (k in 0 until 3) curve(30, 0xFFCFD8DC.toInt(), false) { t -> floatArrayOf(k * 0.03f + -0.03f + sin(9 * t + k) * 0.015f, 0.15f * t + 0.16f, 0f) }
        }

        add(out, "watermelon", "Кавун", "🍉", "Їжа", 0.3f, 0xFF4CAF50) {
            // шкірка
            for (i in 0 until 4000) {
                // b in 0..π makes y non-negative. This gives half of a shell 0.5 long along x with
                // its z squeezed to 0.9, banded by floor(12a) parity.
                val a = rnd() * PI; val b = rnd() * PI
                val x = (cos(a) * 0.25).toFloat(); val r = (sin(a) * 0.25).toFloat()
                val y = sin(b).toFloat() * r; val z = cos(b).toFloat() * r * 0.9f
                p(x, y, z, if ((12 * a).toInt() % 2 == 0) 0xFF1B5E20.toInt() else 0xFF66BB6A.toInt())
            }
            // м'якуш на зрізі + насіння
            for (i in 0 until 3500) {
                val a = rnd() * PI; val rr = sqrt(rnd())
                val x = (rr * 0.25 * cos(a)).toFloat(); val y = (rr * 0.25 * sin(a)).toFloat()
                // r = √rnd fills a half disc of radius 0.25 in the z = 0 plane. Its rim above 0.93
                // takes the pale colour. The rnd() in the seed test is called only when that rim
                // test fails, so the branch taken changes how many random numbers later points
                // see.
                val c = if (rr > 0.93f) 0xFFF1F8E9.toInt() else if (rnd() < 0.01f && rr in 0.3f..0.8f) black else 0xFFFF5252.toInt()
                p(x, y, 0f, c)
            }
        }

        // A sphere that widens by 10% toward its top, with a line and a small ellipsoid above it.
        add(out, "apple", "Яблуко", "🍎", "Їжа", 0.3f, 0xFFE53935) {
            // куля з заглибиною + черешок + листок
            for (i in 0 until 5000) {
                val u = rnd() * 2 - 1; val a = rnd() * 2 * PI
                val r = sqrt(maxOf(0f, 1 - u * u)) * 0.14f * (0.1f * u + 1.0f)
                // Above u 0.85 points sink by (u − 0.85)·0.5, up to 0.075 at the top, forming the
                // dip. The gradient follows (1 + u)/2.
                val indent = if (u > 0.85f) (u - 0.85f) * 0.5f else 0f
                p(cos(a).toFloat() * r, 0.13f * u + 0.14f - indent, sin(a).toFloat() * r, grad(0xFFB71C1C.toInt(), 0xFFFF5252.toInt())((1 + u) / 2))
            }
            // черешок
            line(0f, 0.25f, 0f, 0.01f, 0.32f, 0f, 0xFF5D4037.toInt())
            // листок
            ellipsoid(0.04f, 0.3f, 0f, 0.035f, 0.008f, 0.018f, 150, { 0xFF43A047.toInt() })
        }
    }

    // --- parametric meshes -------------------------------------------------------------

    private class MeshBuilder(seed: Int = 7) {
        /**
         * Six floats per point: x, y, z, then red, green and blue scaled to 0..1. Every shape
         * method writes here through addPoint.
         */
        private val pts = FloatArrayBuilder(48 * 1024)
        /**
         * Six floats per segment, the two endpoints. Only line, and curve with withLines, add to
         * it; box and wheel add through line.
         */
        private val lns = FloatArrayBuilder(6 * 1024)
        /**
         * State of the seeded random stream. Each builder owns its own, so different entries never
         * disturb each other.
         */
        private var rng = seed

        /**
         * Linear congruential step on Int; the multiplication wraps mod 2³². It returns bits 8..23
         * divided by 65535, so the result lies in [0, 1] and can be exactly 1. With seed 7, the
         * first call yields 27733/65535 ≈ 0.423. Adding or removing a single call shifts every
         * later sample of the same entry.
         */
        fun rnd(): Float {
            rng = rng * 1103515245 + 12345
            return ((rng ushr 8) and 0xFFFF) / 65535f
        }

        /**
         * Unpacks an ARGB int into RGB floats; the alpha byte is not stored.
         */
        fun addPoint(x: Float, y: Float, z: Float, c: Int) {
            pts.add(x, y, z, ((c shr 16) and 255) / 255f, ((c shr 8) and 255) / 255f, (c and 255) / 255f)
        }

        fun p(x: Float, y: Float, z: Float, c: Int) = addPoint(x, y, z, c)

        /**
         * Records the segment in lns and also samples points every step along it, both ends
         * included, so the line shows up in both buffers.
         */
        fun line(x1: Float, y1: Float, z1: Float, x2: Float, y2: Float, z2: Float, c: Int, step: Float = 0.006f) {
            lns.add(x1, y1, z1, x2, y2, z2)
            val dx = x2 - x1; val dy = y2 - y1; val dz = z2 - z1
            // n = max(1, floor(length/step)) gives n + 1 points. A length of 1 with the default
            // step gives 166, so 167 points. A zero-length line still yields two points.
            val n = max(1, (sqrt(dx * dx + dy * dy + dz * dz) / step).toInt())
            for (i in 0..n) {
                val t = i.toFloat() / n
                addPoint(x1 + dx * t, y1 + dy * t, z1 + dz * t, c)
            }
        }

        /** Sample a parametric curve f(t) -> (x,y,z). */
        fun curve(n: Int, c: Int, withLines: Boolean = true, f: (Float) -> FloatArray) {
            // Samples f at t = i/n for i = 0..n, giving n + 1 points that include both ends. When
            // withLines is true, each consecutive pair also becomes one segment, n in total.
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
            // Fibonacci lattice: the angle steps by π(3 − √5) per point while y falls evenly,
            // spreading n points nearly evenly over the surface.
            val golden = Math.PI * (3.0 - sqrt(5.0))
            for (i in 0 until n) {
                // y runs from 1 − 1/n down to −(1 − 1/n). For n = 4 it is 0.75, 0.25, −0.25,
                // −0.75, so the colour t goes 0.875, 0.625, 0.375, 0.125, top first.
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
            // Side points use a random angle and a uniform height fraction t, which also picks the
            // colour, so color(0) is at y0 and color(1) at the top.
            for (i in 0 until n) {
                val th = rnd() * (2 * Math.PI)
                val t = rnd()
                addPoint(cx + cos(th).toFloat() * r, y0 + h * t, cz + sin(th).toFloat() * r, color(t))
            }
            // Caps add n/5 top and n/8 bottom disc points with integer division. For n = 1200 that
            // is 240 and 150 extra points, on top of n.
            if (caps) { disc(cx, y0 + h, cz, r, n / 5, color(1f)); disc(cx, y0, cz, r, n / 8, color(0f)) }
        }

        /** Cone along +Y, apex at y0+h. */
        fun cone(cx: Float, y0: Float, cz: Float, r: Float, h: Float, n: Int, color: (Float) -> Int) {
            for (i in 0 until n) {
                val th = rnd() * (2 * Math.PI)
                // t = 1 − √rnd has density 2(1 − t), falling linearly toward the apex. This
                // matches the shrinking circumference, so the side is evenly covered.
                val t = 1f - sqrt(rnd())
                addPoint(cx + (1f - t) * r * cos(th).toFloat(), y0 + h * t, cz + (1f - t) * r * sin(th).toFloat(), color(t))
            }
        }

        fun disc(cx: Float, y: Float, cz: Float, r: Float, n: Int, c: Int) {
            for (i in 0 until n) {
                val th = rnd() * (2 * Math.PI)
                // Taking √rnd for the radius keeps points evenly spread by area; a plain rnd would
                // crowd them at the centre.
                val rr = sqrt(rnd()) * r
                addPoint(cx + cos(th).toFloat() * rr, y, cz + sin(th).toFloat() * rr, c)
            }
        }

        /**
         * Torus. [upright]=true: ring in the XY plane (wheel facing +Z).
         * [upright]=false: ring around the tube axis +Y (ring spun in the XZ plane).
         */
        fun torus(cx: Float, cy: Float, cz: Float, big: Float, small: Float, n: Int, upright: Boolean, color: (Float) -> Int) {
            // u runs around the ring and v around the tube; both are uniform, so the inner side,
            // which is shorter, gets denser. Colour follows u/2π. When upright is false the ring
            // lies in x-z and the tube's height goes to y.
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
            // Faces 0 and 1 are the −z and +z faces (w·h), 2 and 3 the −x and +x faces (d·h), 4
            // and 5 the bottom and top (w·d). x and z are centred on cx, cz, but y0 is the bottom.
            val areas = floatArrayOf(w * h, w * h, d * h, d * h, w * d, w * d)
            val total = areas.sum()
            for (f in 0 until 6) {
                // Points are shared out by face area and truncated, so the total can fall a few
                // short of n. A cube with n = 5000 gives 833 per face, 4998 in total.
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
            // Twelve edges, four at each of the bottom and top levels plus four verticals. Each
            // adds a segment and sampled points in the edges colour.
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
            // Builds layers + 1 slices with t from −1 to 1. For layers = 10 they are −1, −0.8, …,
            // 1, placed at z = t·depth/2.
            for (ly in 0..layers) {
                val t = ly.toFloat() / layers * 2f - 1f            // -1..1
                // x is scaled by √(1 − 0.7t²): 1 at the middle slice, and √0.3 ≈ 0.548 at both
                // ends. y is not scaled.
                val scale = sqrt(max(0f, 1f - t * t * 0.7f))       // slight taper toward ends
                val z = t * depth / 2f
                // contour edges
                var i = 0
                // Joins each vertex to the next in array order, four floats at a time. Each edge's
                // points are spaced about 0.008 apart and exclude its end, since the next edge
                // starts there.
                while (i < outline.size - 3) {
                    val x1 = outline[i] * scale; val y1 = outline[i + 1]
                    val x2 = outline[i + 2] * scale; val y2 = outline[i + 3]
                    val len = sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1))
                    val n = max(1, (len / 0.008f).toInt())
                    // All points on one edge share the colour taken from that edge's starting y +
                    // 0.5, clamped to [0, 1], not from each point's own y.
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
                // The fill uses the unscaled outline and its bounding box. It is placed only on
                // the two end faces, at ±0.85 of half the depth.
                val xs = FloatArray(outline.size / 2) { outline[it * 2] }
                val ys = FloatArray(outline.size / 2) { outline[it * 2 + 1] }
                val minX = xs.min(); val maxX = xs.max()
                val minY = ys.min(); val maxY = ys.max()
                // point-in-polygon ray casting for faces
                var placed = 0; var guard = 0
                // Rejection sampling inside the bounding box stops after fill·6 attempts. If the
                // shape covers less than a sixth of its box, fewer than fill points are placed.
                while (placed < fill && guard < fill * 6) {
                    guard++
                    val px = minX + (maxX - minX) * rnd()
                    val py = minY + (maxY - minY) * rnd()
                    if (!inside(px, py, xs, ys)) continue
                    val fz = if (rnd() < 0.5f) -depth / 2 * 0.85f else depth / 2 * 0.85f
                    addPoint(px, py, fz, c(((py) + 0.5f).coerceIn(0f, 1f)))
                    placed++
                }
            }
        }

        /**
         * Even-odd ray test: a ray from (x, y) toward +x toggles c each time it crosses an edge,
         * so an odd count means inside.
         */
        private fun inside(x: Float, y: Float, xs: FloatArray, ys: FloatArray): Boolean {
            var c = false
            var j = xs.size - 1
            for (i in xs.indices) {
                // The first condition holds only when the edge straddles y. Its two ends then
                // differ in y, so the division never has a zero divisor.
                if (((ys[i] > y) != (ys[j] > y)) &&
                    (x < (xs[j] - xs[i]) * (y - ys[i]) / (ys[j] - ys[i]) + xs[i])) c = !c
                j = i
            }
            return c
        }

        /** Surface of revolution: r(t) radius at progress t along +Y, t=0 bottom. */
        fun lathe(cx: Float, y0: Float, cz: Float, h: Float, n: Int, r: (Float) -> Float, color: (Float) -> Int) {
            // Uniform t along the height and a random angle. Unlike cone, there is no weighting by
            // radius, so the narrow parts of a profile come out denser.
            for (i in 0 until n) {
                val t = rnd()
                val th = rnd() * (2 * Math.PI)
                val radius = r(t)
                addPoint(cx + cos(th).toFloat() * radius, y0 + h * t, cz + sin(th).toFloat() * radius, color(t))
            }
        }

        /** Points along a parametric tube: f(t) center + radius(t). */
        fun tube(n: Int, radius: (Float) -> Float, color: (Float) -> Int, f: (Float) -> FloatArray) {
            // Picks a random t along the path, then a point uniformly spread on a sphere of
            // radius(t) around f(t). Uniform u in [−1, 1] with a uniform angle gives that even
            // spread.
            for (i in 0 until n) {
                val t = rnd()
                val c = f(t)
                // random point on a sphere of radius r around the center
                val u = rnd() * 2 - 1; val th = rnd() * (2 * Math.PI)
                // s is the horizontal radius factor for height u; max keeps it real when rounding
                // pushes u² just past 1.
                val s = sqrt(max(0f, 1f - u * u)); val r = radius(t)
                addPoint(c[0] + r * s * cos(th).toFloat(), c[1] + r * u, c[2] + r * s * sin(th).toFloat(), color(t))
            }
        }

        /** Triangle surface. */
        fun tri(a: FloatArray, b: FloatArray, c: FloatArray, n: Int, color: Int) {
            for (i in 0 until n) {
                var u = rnd(); var v = rnd()
                // Pairs with u + v > 1 fall outside the triangle. Reflecting them back folds the
                // square onto the triangle, keeping the spread even.
                if (u + v > 1f) { u = 1f - u; v = 1f - v }
                addPoint(a[0] + (b[0] - a[0]) * u + (c[0] - a[0]) * v,
                         a[1] + (b[1] - a[1]) * u + (c[1] - a[1]) * v,
                         a[2] + (b[2] - a[2]) * u + (c[2] - a[2]) * v, color)
            }
        }

        /** Wheel: ring of points in the YZ plane around (cx,cy,cz) plus optional spokes (lines). */
        fun wheel(cx: Float, cy: Float, cz: Float, r: Float, n: Int, c: Int, spokes: Int = 0) {
            // Points around a circle in the y-z plane, each shifted ±6% of r in x to give the rim
            // thickness.
            for (i in 0 until n) {
                val th = rnd() * (2 * Math.PI)
                val thick = (rnd() - 0.5f) * r * 0.12f
                addPoint(cx + thick, cy + cos(th).toFloat() * r, cz + sin(th).toFloat() * r, c)
            }
            // Each spoke is a line from the hub to the rim at equal angles. With the default 0
            // spokes, the loop does not run.
            for (s in 0 until spokes) {
                val a = s * (2 * Math.PI) / spokes
                line(cx, cy, cz, cx, cy + cos(a).toFloat() * r, cz + sin(a).toFloat() * r, c)
            }
        }

        /**
         * Hands the raw point and segment arrays to HoloModel. The builder is made fresh for each
         * item, so it is not reused after this.
         */
        fun build(): HoloModel = HoloModel(pts.toArray(), lns.toArray())
    }

    /**
     * Lets the butterfly code call exp on a Double without importing kotlin.math.exp.
     */
    private fun exp(v: Double): Double = Math.exp(v)

    // --- shared pieces -----------------------------------------------------------------

    private fun addBodyPoints(gold: Int, black: Int, white: Int, m: MeshBuilder) {
        // Points on a body of revolution with height parameter v in [−1, 1], spanning y
        // 0.01..0.41. Its radius of up to 0.15 is widened toward the bottom by the (1 − 0.16v)
        // factor.
        for (i in 0 until 7000) {
            val v = m.rnd() * 2 - 1
            val ang = m.rnd() * (2 * Math.PI)
            val r = sqrt(max(0f, 1f - v * v)) * 0.15f * (1f - 0.16f * v)
            val y = 0.21f + v * 0.2f
            // zig = |sin(8·ang + 10v)| gives a zigzag along each band, and each band reads it
            // against its own threshold.
            val zig = abs(sin(8 * ang + v * 10.0)).toFloat()
            // floor(4·(1 + v)) splits the height into eight bands. Gold covers |v| < 0.05 at the
            // middle and black covers |v| > 0.9 at both ends; both override the bands. Even bands
            // switch colour where zig > 0.72, odd ones where zig < 0.25.
            val stripe = ((1f + v) * 4f).toInt()
            val c = when {
                abs(v) < 0.05f -> gold
                abs(v) > 0.9f -> black
                stripe % 2 == 0 -> if (zig > 0.72f) 0xFFFFD54F.toInt() else 0xFFC62828.toInt()
                else -> if (zig < 0.25f) white else black
            }
            m.addPoint(cos(ang).toFloat() * r, y, sin(ang).toFloat() * r, c)
        }
    }

    /**
     * Adds a long ellipsoid along z (radius 0.3) and a thin flat box 0.6 wide, both centred around
     * y 0.12. It also adds a smaller flat box at z −0.26, a uaBlue triangle in the x = 0 plane, a
     * row of eight tiny spheres at x 0.048 stepping back 0.04 in z, and two short capped cylinders
     * at x ±0.16.
     */
    private fun addDetails(uaBlue: Int, white: Int, m: MeshBuilder) {
        m.ellipsoid(0f, 0.12f, 0f, 0.05f, 0.05f, 0.3f, 2500) { white }
        m.box(0f, 0.11f, 0.02f, 0.6f, 0.012f, 0.12f, 1200, 0xFFECEFF1.toInt(), 0xFF90A4AE.toInt())
        m.box(0f, 0.13f, -0.26f, 0.22f, 0.01f, 0.06f, 300, 0xFFECEFF1.toInt())
        m.tri(floatArrayOf(0f, 0.15f, -0.2f), floatArrayOf(0f, 0.26f, -0.3f),
            floatArrayOf(0f, 0.15f, -0.3f), 300, uaBlue)
        for (k in 0 until 8) m.sphere(0.048f, 0.13f, 0.18f - k * 0.04f, 0.008f, 15, 0xFF29B6F6.toInt())
        for (s in listOf(-1f, 1f)) m.cylinder(s * 0.16f, 0.08f, 0.02f, 0.025f, 0.03f, 150, true, one(0xFFB0BEC5))
    }
}
