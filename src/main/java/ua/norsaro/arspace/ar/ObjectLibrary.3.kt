package ua.norsaro.arspace.ar

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Процедурна бібліотека об'єктів: символи, природа, космос, архітектура, фігури, свято, живі істоти. */
object ObjectLibrary {

    private fun buildList(): List<LibItem> {
        val out = ArrayList<LibItem>()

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
        add(out, "peace", "Знак миру", "☮️", "Символи", 0.5f, 0xFF64FFDA) { m ->
            m.torus(0f, 0.5f, 0f, 0.45f, 0.04f, 5000, true, one(0xFF1DE9B6))
            // The vertical stroke spans the ring's full diameter, from 0.05 to 0.95.
            m.line(0f, 0.05f, 0f, 0f, 0.95f, 0f, 0xFF1DE9B6.toInt())
            // The centre-to-end distance is √(0.32² + 0.32²) ≈ 0.453, so the diagonals reach the
            // 0.45 ring.
            m.line(0f, 0.5f, 0f, -0.32f, 0.18f, 0f, 0xFF1DE9B6.toInt())
            m.line(0f, 0.5f, 0f, 0.32f, 0.18f, 0f, 0xFF1DE9B6.toInt())
        }
        add(out, "infinity", "Нескінченність", "♾️", "Символи", 0.35f, 0xFF40C4FF) { m ->
            for (i in 0 until 3000) {
                // Lemniscate x = a·cos t/(1+sin²t), y = a·sin t·cos t/(1+sin²t) with a = 0.5, so x
                // spans −0.5 to 0.5. The random ang adds a 0.05 offset around each curve point.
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
            m.curve(40, 0xFFD84315.toInt()) { t ->
                val a = (1.15 + t * 0.7) * PI
                floatArrayOf((cos(a) * 0.25).toFloat(), (0.48 + sin(a) * 0.25).toFloat(), 0.42f)
            }
        }

        add(out, "tree", "Дерево", "🌳", "Природа", 1.8f, 0xFF69F0AE) { m ->
            m.cylinder(0f, 0f, 0f, 0.07f, 0.6f, 1200, false, one(0xFF6D4C41))
            m.ellipsoid(0f, 0.95f, 0f, 0.45f, 0.42f, 0.45f, 6000, grad(0xFF1B5E20.toInt(), 0xFF76FF03.toInt()))
            m.ellipsoid(0.25f, 0.8f, 0.1f, 0.25f, 0.22f, 0.25f, 1500, grad(0xFF2E7D32.toInt(), 0xFFB2FF59.toInt()))
        }
        add(out, "pine", "Смерека", "🌲", "Природа", 2.0f, 0xFF00E676) { m ->
            m.cylinder(0f, 0f, 0f, 0.06f, 0.3f, 600, false, one(0xFF5D4037))
            for (k in 0 until 4) {
                // Tiers start at y 0.25, 0.47, 0.69 and 0.91 with height 0.45, so each one
                // overlaps the next. Base radius shrinks from 0.42 to 0.18.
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
        add(out, "sunflower", "Соняшник", "🌻", "Природа", 1.4f, 0xFFFFD600) { m ->
            m.cylinder(0f, 0f, 0f, 0.025f, 1.1f, 900, false, one(0xFF2E7D32))
            // 24 petals lie on a 0.2 circle in the x-y plane around the head at y 1.2, so the
            // flower faces +z.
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
            for (i in 0 until 4500) {
                val ang = m.rnd() * 2 * PI
                // sqrt skews ph toward π/2, so more samples land near the top of the cap. For
                // example, rnd 0.25 gives ph = π/4.
                val ph = sqrt(m.rnd().toDouble()) * (PI / 2)
                val x = (cos(ph) * 0.25 * cos(ang)).toFloat()
                val z = (cos(ph) * 0.25 * sin(ang)).toFloat()
                val y = (0.22 + sin(ph) * 0.16).toFloat()
                // About 12% of cap points become white spots.
                m.p(x, y, z, if (m.rnd() < 0.12f) 0xFFFFFFFF.toInt() else 0xFFE53935.toInt())
            }
        }
        add(out, "cactus", "Кактус", "🌵", "Природа", 0.8f, 0xFF76FF03) { m ->
            m.cylinder(0f, 0.12f, 0f, 0.1f, 0.6f, 2500, true, grad(0xFF2E7D32.toInt(), 0xFF76FF03.toInt()))
            m.cylinder(0.18f, 0.35f, 0f, 0.06f, 0.25f, 800, true, one(0xFF43A047))
            m.line(0.1f, 0.35f, 0f, 0.18f, 0.35f, 0f, 0xFF43A047.toInt())
            m.cylinder(0f, 0f, 0f, 0.16f, 0.12f, 1200, true, one(0xFFD84315))
        }
        add(out, "cloud", "Хмаринка", "☁️", "Природа", 0.4f, 0xFFE3F2FD) { m ->
            val parts = listOf(Triple(-0.25f, 0.2f, 0.18f), Triple(0f, 0.28f, 0.24f),
                Triple(0.25f, 0.2f, 0.18f), Triple(0.1f, 0.15f, 0.16f))
            for ((cx, cy, r) in parts) {
                m.ellipsoid(cx, cy, 0f, r, r * 0.85f, r, 1800) { 0xFFF5F9FF.toInt() }
            }
        }
        add(out, "rainbow", "Веселка", "🌈", "Природа", 0.8f, 0xFFFFFFFF) { m ->
            for (band in 0 until 7) {
                // Seven bands shrink from radius 0.9 to 0.54 in 0.06 steps; a in [0, π) draws only
                // the upper half.
                val r = 0.9f - band * 0.06f
                val c = rainbow(band / 7f)
                for (i in 0 until 1300) {
                    val a = m.rnd() * PI
                    m.p((r * cos(a)).toFloat(), (r * sin(a)).toFloat(), ((m.rnd() - 0.5f) * 0.05f).toFloat(), c)
                }
            }
        }

        add(out, "butterfly", "Метелик", "🦋", "Живі істоти", 0.4f, 0xFF40C4FF, Anim.FLUTTER) { m ->
            for (i in 0 until 5000) {
                val t = m.rnd() * 2 * PI
                // Butterfly curve r = e^cos t − 2cos 4t + sin⁵(t/12). Here t < 2π, so t/12 < π/6
                // and the sin⁵ term is at most 0.5⁵ ≈ 0.031. The sqrt(rnd) factor places points
                // inside the outline instead of only on it.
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
        add(out, "earth", "Земля", "🌍", "Космос", 0.6f, 0xFF40C4FF, Anim.SPIN) { m ->
            val golden = PI * (3 - sqrt(5.0))
            val n = 7000
            for (i in 0 until n) {
                // y goes from 1 − 1/n to −1 + 1/n in even steps. For i = 0 and n = 7000, y ≈
                // 0.99986.
                val y = 1f - 2f * (i + 0.5f) / n
                // max(0f, …) stops a tiny negative value from float rounding near the poles, which
                // would make sqrt return NaN.
                val r = sqrt(max(0f, 1 - y * y))
                val ang = golden * i
                val x = cos(ang).toFloat() * r
                val z = sin(ang).toFloat() * r
                val land = (sin(5 * x + 1f) * cos(4 * z) + sin(6 * y) * 0.6f) > 0.35f
                m.p(x * 0.3f, 0.3f + y * 0.3f, z * 0.3f,
                    when {
                        // The polar test comes before land, so caps stay white wherever |y| >
                        // 0.85, even over land.
                        abs(y) > 0.85f -> 0xFFFFFFFF.toInt()
                        land -> 0xFF43A047.toInt()
                        else -> 0xFF1E88E5.toInt()
                    })
            }
        }
        add(out, "moon", "Місяць", "🌙", "Космос", 0.5f, 0xFFFFF9C4) { m ->
            for (i in 0 until 5000) {
                val ang = m.rnd() * 2 * PI
                // ph is uniform in latitude, so points crowd toward the poles.
                val ph = (m.rnd() - 0.5f) * PI
                val x = (cos(ph) * 0.25 * cos(ang)).toFloat()
                val z = (cos(ph) * 0.25 * sin(ang)).toFloat()
                val y = (sin(ph) * 0.25).toFloat()
                // Points within √0.05 ≈ 0.224 of (0.12, 0, 0) are dropped to cut the crescent.
                // Fewer than 5000 points may be drawn.
                if ((x - 0.12f) * (x - 0.12f) + y * y + z * z < 0.05f) continue
                m.p(x, 0.25f + y, z, 0xFFFFF59D.toInt())
            }
        }
        add(out, "sun", "Сонце", "☀️", "Космос", 0.7f, 0xFFFFAB00) { m ->
            m.sphere(0f, 0.35f, 0f, 0.2f, 5000, 0xFFFFC400.toInt())
            for (k in 0 until 24) {
                val a = 2 * PI * k / 24
                // k % 5 − 2 runs −2…2, so ray tilt b takes five values from −π/3 to π/3. This
                // spreads the 24 rays above and below the equator.
                val b = (k % 5 - 2) * PI / 6
                // Rays run from radius 0.24 to 0.36, which leaves a 0.04 gap above the 0.2 sphere.
                m.line((cos(a) * 0.24 * cos(b)).toFloat(), (0.35 + sin(b) * 0.24).toFloat(), (sin(a) * 0.24 * cos(b)).toFloat(),
                    (cos(a) * 0.36 * cos(b)).toFloat(), (0.35 + sin(b) * 0.36).toFloat(), (sin(a) * 0.36 * cos(b)).toFloat(), 0xFFFF6D00.toInt())
            }
        }
        add(out, "rocket", "Ракета", "🚀", "Космос", 1.2f, 0xFFFF5252) { m ->
            m.cylinder(0f, 0.2f, 0f, 0.12f, 0.6f, 3000, false, one(0xFFECEFF1))
            m.cone(0f, 0.8f, 0f, 0.12f, 0.3f, 1500, one(0xFFE53935))
            m.sphere(0f, 0.6f, 0.12f, 0.04f, 200, 0xFF40C4FF.toInt())
            for (k in 0 until 3) {
                val a = 2 * PI * k / 3
                val cx = (cos(a) * 0.12).toFloat(); val cz = (sin(a) * 0.12).toFloat()
                // Each fin is two lines: out from the 0.12 body radius to 0.24 at y 0.05, then
                // back to the body at y 0.35.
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
            m.cone(0f, 0f, 0f, 0.3f, 0.2f, 1200, one(0x6069F0AE))
        }
        add(out, "comet", "Комета", "☄️", "Космос", 0.5f, 0xFF80D8FF) { m ->
            m.sphere(0.35f, 0.35f, 0f, 0.07f, 800, 0xFFE1F5FE.toInt())
            for (i in 0 until 3000) {
                val t = m.rnd()
                // Scatter widens from 0.02 at the head to 0.14 at the tail end. The tail runs from
                // (0.35, 0.35) to (−0.45, 0.10).
                val sp = 0.02f + 0.12f * t
                m.p(0.35f - 0.8f * t + (m.rnd() - 0.5f) * sp, 0.35f - 0.25f * t + (m.rnd() - 0.5f) * sp, (m.rnd() - 0.5f) * sp,
                    grad(0xFFFFFFFF.toInt(), 0xFF7C4DFF.toInt())(t))
            }
        }
        add(out, "galaxy", "Галактика", "🌌", "Космос", 0.3f, 0xFFB388FF, Anim.SPIN) { m ->
            for (arm in 0 until 3)
                for (i in 0 until 2500) {
                    val t = m.rnd()
                    // Arms start 2π/3 apart and each winds 1.5 turns (3π) while r grows from 0.05
                    // to 0.55.
                    val ang = arm * 2 * PI / 3 + t * 3 * PI
                    val r = 0.05 + t * 0.5
                    // Vertical scatter shrinks with (1 − t), so the disc is thicker at the centre.
                    m.p((cos(ang) * r + (m.rnd() - 0.5f) * 0.05).toFloat(), 0.15f + (m.rnd() - 0.5f) * 0.04f * (1 - t),
                        (sin(ang) * r + (m.rnd() - 0.5f) * 0.05).toFloat(), grad(0xFFFFF59D.toInt(), 0xFF7C4DFF.toInt())(t))
                }
        }
        add(out, "dna", "Спіраль ДНК", "🧬", "Космос", 1.0f, 0xFF18FFFF, Anim.SPIN) { m ->
            for (s in 0 until 2) {
                m.curve(200, if (s == 0) 0xFF18FFFF.toInt() else 0xFFFF4081.toInt()) { t ->
                    val ang = 4 * t * PI + s * PI
                    floatArrayOf((cos(ang) * 0.15).toFloat(), t, (sin(ang) * 0.15).toFloat())
                }
            }
            for (k in 0 until 20) {
                val t = k / 20f
                val ang = 4 * t * PI
                // A rung joins the point at ang to its negation, which is the other strand at the
                // same height. k/20 stops at 0.95, so the top has no rung.
                m.line((cos(ang) * 0.15).toFloat(), t, (sin(ang) * 0.15).toFloat(), (cos(ang) * -0.15).toFloat(), t, (sin(ang) * -0.15).toFloat(),
                    rainbow(t))
            }
        }

        add(out, "lighthouse", "Маяк", "🗼", "Архітектура", 1.5f, 0xFFFF5252) { m ->
            for (i in 0 until 6000) {
                val t = m.rnd()
                // The radius tapers from 0.2 at the base to 0.12 at the top, where the lamp
                // cylinder sits.
                val r = 0.2f - 0.08f * t
                val ang = m.rnd() * 2 * PI
                m.p(cos(ang).toFloat() * r, (1.1f * t), sin(ang).toFloat() * r,
                    if ((t * 6).toInt() % 2 == 0) 0xFFE53935.toInt() else 0xFFFFFFFF.toInt())
            }
            m.cylinder(0f, 1.1f, 0f, 0.14f, 0.15f, 800, true, one(0xFFFFEB3B))
            m.cone(0f, 1.25f, 0f, 0.16f, 0.15f, 600, one(0xFFB71C1C))
        }
        add(out, "windmill", "Вітряк", "🌬️", "Архітектура", 1.4f, 0xFFFFCC80) { m ->
            m.cone(0f, 0f, 0f, 0.3f, 1.2f, 3500, grad(0xFFD7CCC8.toInt(), 0xFFFFFFFF.toInt()))
            for (k in 0 until 4) {
                val a = PI * k / 2 + PI / 4
                m.line(0f, 0.95f, 0.2f, (cos(a) * 0.6).toFloat(), (0.95 + sin(a) * 0.6).toFloat(), 0.2f, 0xFF8D6E63.toInt())
            }
        }
        add(out, "castle", "Вежа замку", "🏰", "Архітектура", 1.2f, 0xFFB0BEC5) { m ->
            m.cylinder(0f, 0f, 0f, 0.25f, 0.9f, 5000, false, grad(0xFF78909C.toInt(), 0xFFB0BEC5.toInt()))
            for (k in 0 until 8) {
                val a = 2 * PI * k / 8
                // Eight blocks on the 0.25 rim at y 0.9 form the battlements.
                m.box((cos(a) * 0.25).toFloat(), 0.9f, (sin(a) * 0.25).toFloat(), 0.08f, 0.1f, 0.08f, 150, 0xFF90A4AE.toInt())
            }
            m.cone(0f, 1.0f, 0f, 0.2f, 0.35f, 1200, one(0xFF1565C0))
        }
        add(out, "house", "Хатинка", "🏠", "Архітектура", 0.8f, 0xFFFFE082) { m ->
            m.box(0f, 0f, 0f, 0.8f, 0.5f, 0.6f, 5000, 0xFFFFF8E1.toInt(), 0xFF8D6E63.toInt())
            for (i in 0 until 3000) {
                val side = if (m.rnd() < 0.5f) -1 else 1
                val t = m.rnd()
                val x = (m.rnd() - 0.5f) * 0.9f
                // At t = 0 a point sits on the ridge (y 0.85, z 0). At t = 1 it reaches the eaves
                // (y 0.5, z ±0.35).
                val y = 0.5f + (1f - t) * 0.35f
                m.p(x, y, side * 0.35f * t, 0xFFD84315.toInt())
            }
            m.box(0f, 0f, 0.3f, 0.16f, 0.3f, 0.01f, 300, 0xFF6D4C41.toInt())
        }
        add(out, "arch", "Арка", "🌉", "Архітектура", 1.2f, 0xFFFFD180) { m ->
            for (i in 0 until 6000) {
                val a = m.rnd() * PI
                val r = 0.5f + m.rnd() * 0.12f
                // The 0.8 factor squashes the arc into an ellipse, and the +0.6 lifts it onto the
                // tops of the 0.6-tall piers.
                m.p((r * cos(a)).toFloat(), (r * sin(a)).toFloat() * 0.8f + 0.6f, ((m.rnd() - 0.5f) * 0.2f), 0xFFFFE0B2.toInt())
            }
            // The pier centre ±0.56 matches the middle of the arch band, 0.5 to 0.62.
            m.box(-0.56f, 0f, 0f, 0.14f, 0.6f, 0.2f, 1200, 0xFFFFE0B2.toInt())
            m.box(0.56f, 0f, 0f, 0.14f, 0.6f, 0.2f, 1200, 0xFFFFE0B2.toInt())
        }
        add(out, "fountain", "Фонтан", "⛲", "Архітектура", 0.9f, 0xFF40C4FF) { m ->
            m.cylinder(0f, 0f, 0f, 0.5f, 0.15f, 3000, true, one(0xFFB0BEC5))
            m.disc(0f, 0.13f, 0f, 0.47f, 1500, 0xFF29B6F6.toInt())
            m.cylinder(0f, 0.15f, 0f, 0.06f, 0.35f, 600, false, one(0xFF90A4AE))
            for (k in 0 until 12) {
                val a = 2 * PI * k / 12
                // Each jet starts at y 0.5, rises by the sin(πt) bump and ends at y 0.2 on radius
                // 0.4, just above the water disc at 0.13.
                m.curve(30, 0xFF80D8FF.toInt()) { t ->
                    floatArrayOf((0.4 * t * cos(a)).toFloat(), (0.5 + 0.35 * sin(t * PI) - 0.3 * t).toFloat(), (0.4 * t * sin(a)).toFloat())
                }
            }
        }
        add(out, "obelisk", "Обеліск", "🗿", "Архітектура", 1.6f, 0xFFFFD54F) { m ->
            for (i in 0 until 5000) {
                val t = m.rnd()
                val w = 0.14f * (1 - 0.5f * t)
                val side = (m.rnd() * 4).toInt()
                val q = (m.rnd() - 0.5f) * 2 * w
                // side picks one of the four faces. q slides across that face within ±w, and w
                // tapers from 0.14 to 0.07 with height.
                val (x, z) = when (side) { 0 -> q to -w; 1 -> q to w; 2 -> -w to q; else -> w to q }
                m.p(x, 1.3f * t, z, 0xFFFFE0B2.toInt())
            }
            m.cone(0f, 1.3f, 0f, 0.1f, 0.15f, 500, one(0xFFFFD54F))
        }
        add(out, "eiffel", "Ажурна вежа", "🗼", "Архітектура", 2.0f, 0xFFFFB74D) { m ->
            for (leg in 0 until 4) {
                val a = PI * leg / 2 + PI / 4
                m.curve(60, 0xFFFFB74D.toInt()) { t ->
                    val r = 0.5 * (1 - t).toDouble().pow(1.8) + 0.03
                    floatArrayOf((cos(a) * r).toFloat(), 1.6f * t, (sin(a) * r).toFloat())
                }
            }
            // k starts at 1 and stops before 12, so there are 11 brace levels and none at the base
            // or the tip.
            for (k in 1 until 12) {
                val t = k / 12f
                // This must match the leg radius formula above, or the braces will not meet the
                // legs. At t = 0, r = 0.53; at t = 1, r = 0.03.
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
            // These entries skip add and M; their points come from HistoricModels.build(style).
            out.add(LibItem("holo_$style", "$name (голограма)", "🏛️", "Архітектура", 1.2f, 0xFF5CCBFF.toInt()) {
                HistoricModels.build(style)
            })
        }
        add(out, "cube", "Куб", "🧊", "Фігури", 0.4f, 0xFF40C4FF) { m ->
            m.box(0f, 0f, 0f, 0.4f, 0.4f, 0.4f, 5000, 0xFF40C4FF.toInt(), 0xFFFFFFFF.toInt())
        }
        add(out, "sphere", "Куля", "🔮", "Фігури", 0.4f, 0xFFB388FF) { m ->
            m.ellipsoid(0f, 0.2f, 0f, 0.2f, 0.2f, 0.2f, 5000) { rainbow(it) }
        }
        add(out, "torus", "Бублик", "🍩", "Фігури", 0.6f, 0xFFFF80AB) { m ->
            m.torus(0f, 0.42f, 0f, 0.3f, 0.12f, 6000, true) { rainbow(it) }
        }
        add(out, "pyramid", "Піраміда", "🔺", "Фігури", 0.5f, 0xFFFFD740) { m ->
            val v0 = listOf(-0.3f to -0.3f, 0.3f to -0.3f, 0.3f to 0.3f, -0.3f to 0.3f)
            for (i in 0 until 4) {
                val (x1, z1) = v0[i]; val (x2, z2) = v0[(i + 1) % 4]
                m.line(x1, 0f, z1, x2, 0f, z2, 0xFFFFD740.toInt())
                m.line(x1, 0f, z1, 0f, 0.5f, 0f, 0xFFFFD740.toInt())
                for (k in 0 until 1200) {
                    // Taking v from [0, 1 − u) keeps u + v ≤ 1, so each point stays inside the
                    // triangle formed by the base edge and the apex. Because y = 0.5·v, the
                    // gradient is keyed to height.
                    val u = m.rnd(); val v = m.rnd() * (1 - u)
                    m.p((1 - u - v) * x1 + x2 * u,
                        0.5f * v,
                        (1 - u - v) * z1 + z2 * u,
                        grad(0xFFFF6F00.toInt(), 0xFFFFF176.toInt())(v))
                }
            }
        }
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
                        // Same barycentric sampling as the pyramid, done once toward the top apex
                        // and once toward the bottom. That gives 12 faces of 400 points each.
                        val u = m.rnd(); val v = m.rnd() * (1 - u)
                        m.p(a[0] * (1 - u - v) + b[0] * u + apex[0] * v,
                            a[1] * (1 - u - v) + b[1] * u + apex[1] * v,
                            a[2] * (1 - u - v) + b[2] * u + apex[2] * v,
                            grad(0xFF00B8D4.toInt(), 0xFFB388FF.toInt())(v))
                    }
                }
            }
        }
        add(out, "knot", "Вузол", "🪢", "Фігури", 0.5f, 0xFFFF6E40, Anim.SPIN) { m ->
            for (i in 0 until 6000) {
                val t = m.rnd() * 2 * PI
                // Trefoil knot parametrisation, scaled by 0.08 and lifted to y = 0.25. Each axis
                // gets ±0.02 of jitter.
                val x = sin(t) + 2 * sin(2 * t); val y = cos(t) - 2 * cos(2 * t); val z = -sin(3 * t)
                m.p((0.08 * x + (m.rnd() - 0.5) * 0.04).toFloat(),
                    (0.25 + 0.08 * y + (m.rnd() - 0.5) * 0.04).toFloat(),
                    (0.08 * z + (m.rnd() - 0.5) * 0.04).toFloat(),
                    rainbow(t.toFloat() / (2 * PI).toFloat()))
            }
        }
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
        add(out, "wave", "Хвиля", "🌊", "Фігури", 0.3f, 0xFF00B0FF) { m ->
            for (i in 0 until 7000) {
                val x = m.rnd() - 0.5f; val z = m.rnd() - 0.5f
                // y stays in 0.02–0.22, so 4·y keeps the gradient parameter within 0.08–0.88.
                val y = 0.12f + 0.1f * sin(12f * x) * cos(9f * z)
                m.p(x, y, z, grad(0xFF0D47A1.toInt(), 0xFF80D8FF.toInt())(4 * y))
            }
        }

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
            for ((k, col) in cols.withIndex()) {
                val a = 2 * PI * k / cols.size
                val bx = (cos(a) * 0.18).toFloat(); val bz = (sin(a) * 0.18).toFloat()
                // k % 2 staggers neighbouring balloons by 0.12 in height.
                val by = 1.1f + (k % 2) * 0.12f
                m.ellipsoid(bx, by, bz, 0.13f, 0.16f, 0.13f, 1200) { col }
                // The string starts 0.16 below the centre, at the bottom of the 0.16 y-radius, and
                // meets the others at the origin.
                m.line(bx, by - 0.16f, bz, 0f, 0f, 0f, 0xFFEEEEEE.toInt())
            }
        }
        add(out, "xmas", "Ялинка святкова", "🎄", "Свято", 1.6f, 0xFFFFD740) { m ->
            m.cylinder(0f, 0f, 0f, 0.06f, 0.2f, 400, false, one(0xFF5D4037))
            for (k in 0 until 4) m.cone(0f, 0.15f + k * 0.25f, 0f, 0.5f - k * 0.1f, 0.45f, 2000, one(0xFF1B5E20))
            for (i in 0 until 60) {
                val t = m.rnd(); val a = m.rnd() * 2 * PI
                // r shrinks with height so ornaments follow the narrowing tiers.
                val r = 0.03f + 0.45f * (1 - t)
                m.sphere(cos(a).toFloat() * r, 0.2f + 1.1f * t, r * sin(a).toFloat(), 0.025f, 40, rainbow(m.rnd()))
            }
            // The array is treated as x,y pairs: even indices are kept and odd ones get +1.3. This
            // lifts the 0.2-sized star above the top cone.
            m.extrude(stickerOutline(Sticker.STAR, 0.2f).let { FloatArray(it.size) { i -> if (i % 2 == 0) it[i] else it[i] + 1.3f } },
                0.05f, 3, one(0xFFFFD740), 300)
        }
        add(out, "cake", "Торт", "🎂", "Свято", 0.4f, 0xFFFF80AB) { m ->
            m.cylinder(0f, 0f, 0f, 0.3f, 0.15f, 3000, true, one(0xFFFFE0B2))
            m.cylinder(0f, 0.15f, 0f, 0.2f, 0.12f, 2000, true, one(0xFFF8BBD0))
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

        add(out, "cat", "Котик", "🐱", "Живі істоти", 0.4f, 0xFFFFB74D, Anim.BREATHE) { m ->
            m.ellipsoid(0f, 0.15f, 0f, 0.14f, 0.13f, 0.22f, 3000) { 0xFFFFA726.toInt() }
            m.sphere(0f, 0.32f, 0.2f, 0.1f, 1500, 0xFFFFB74D.toInt())
            for (s in listOf(-1f, 1f)) {
                m.line(s * 0.04f, 0.4f, 0.2f, s * 0.08f, 0.47f, 0.2f, 0xFFFFA726.toInt())
                m.line(s * 0.08f, 0.47f, 0.2f, s * 0.09f, 0.38f, 0.2f, 0xFFFFA726.toInt())
                m.sphere(s * 0.035f, 0.34f, 0.29f, 0.014f, 40, 0xFF1B5E20.toInt())
            }
            m.curve(40, 0xFFFFA726.toInt()) { t ->
                floatArrayOf(sin(6 * t) * 0.05f, 0.25f * t + 0.12f, -0.22f - 0.08f * t)
            }
        }
        add(out, "fish", "Рибка", "🐟", "Живі істоти", 0.3f, 0xFF40C4FF, Anim.SWIM) { m ->
            m.ellipsoid(0f, 0.15f, 0f, 0.05f, 0.1f, 0.2f, 2500) { t -> grad(0xFF0091EA.toInt(), 0xFF80D8FF.toInt())(t) }
            for (i in 0 until 600) {
                // s spans ±t, so the tail widens toward its back edge at z −0.32.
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
        add(out, "bird", "Пташка", "🕊️", "Живі істоти", 0.3f, 0xFFFFFFFF, Anim.FLY) { m ->
            m.ellipsoid(0f, 0.2f, 0f, 0.06f, 0.06f, 0.15f, 1500) { 0xFFFAFAFA.toInt() }
            for (s in listOf(-1f, 1f)) for (i in 0 until 1500) {
                val t = m.rnd(); val w = m.rnd() - 0.5f
                // The wing lifts by 2·t·(1 − t)·0.12, which peaks at 0.06 halfway out and returns
                // to 0.2 at the tip.
                m.p(s * (0.05f + 0.3f * t), 0.2f + 0.12f * t * (1 - t) * 2, 0.15f * w * (1 - t), 0xFFECEFF1.toInt())
            }
            m.cone(0f, 0.2f, 0.16f, 0.015f, 0.04f, 60, one(0xFFFFA000))
        }
        add(out, "jellyfish", "Медуза", "🪼", "Живі істоти", 0.6f, 0xFFEA80FC, Anim.PULSE) { m ->
            for (i in 0 until 3500) {
                val u = m.rnd(); val a = m.rnd() * 2 * PI
                // y = √u puts points on the upper unit hemisphere, and max(0f, …) guards sqrt
                // against rounding below zero.
                val y = sqrt(u); val r = sqrt(max(0f, 1 - y * y))
                m.p(r * 0.18f * cos(a).toFloat(), (0.42f + y * 0.16f), 0.18f * r * sin(a).toFloat(),
                    grad(0xFFE040FB.toInt(), 0xFF84FFFF.toInt())(y))
            }
            for (k in 0 until 10) {
                val a = 2 * PI * k / 10
                // k % 2 alternates tentacles between inner radius 0.05 and outer 0.15 and picks
                // their colour.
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
                // sqrt(rnd) spreads points evenly over each wing's disc instead of crowding the
                // centre.
                val r = sqrt(m.rnd())
                m.p(sd * (r * 0.06f * cos(a).toFloat() + 0.07f + 0.06f), 0.19f + r * 0.04f * sin(a).toFloat(), -0.01f, 0xFFB3E5FC.toInt())
            }
            m.line(0.015f, 0.16f, 0.13f, 0.03f, 0.21f, 0.16f, 0xFF212121.toInt())
            m.line(-0.015f, 0.16f, 0.13f, -0.03f, 0.21f, 0.16f, 0xFF212121.toInt())
        }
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

        // more appends further entries after all of the above, so they come last in the list.
        more(out)
        return out
    }

    /**
     * Colour literals like 0xFFFF5C8A are too big for Int, so Kotlin types them as Long. Taking a
     * Long here lets callers skip .toInt() on the accent colour; anim defaults to Anim.NONE.
     */
    private fun add(out: ArrayList<LibItem>, id: String, title: String, emoji: String, cat: String,
                    h: Float, line: Long, anim: Anim = Anim.NONE, f: (M) -> Unit) {
        // The whole builder is wrapped in a lambda, so no points are made here. M is given
        // id.hashCode(), so that value depends only on the id string, and renaming an id changes
        // what M receives. line.toInt() keeps the low 32 bits of the ARGB Long, so 0xFFFF5C8A
        // becomes a negative Int with the same bits.
        out.add(LibItem(id, title, emoji, cat, h, line.toInt(), anim) { M(id.hashCode()).also(f).build() })
    }
}
