/*
 * Turns points of interest into procedurally drawn 3D building models made of line segments plus a
 * sampled point cloud, in one of four fixed styles. specFor resolves a point either to a
 * catalogued entry or to a generated entry keyed "gen:" plus the point's id, which it caches in a
 * shared concurrent registry so that get and build can find it later. build maps an id to a style
 * key, then runs one of four private builders. Each builder makes a fresh ModelBuilder, stacks
 * boxes, rings, domes and windows in model coordinates (y up, origin at ground centre, +z the
 * front facade) and returns the trimmed float arrays. styleFor separately classifies free text
 * into the same style keys.
 */
package ua.norsaro.arspace.ar

import ua.norsaro.arspace.data.Poi
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Реєстр історичних 3D-моделей для AR-відображення.
 */
object HistoricModels {

    /** Поточний рік для згенерованих моделей. */
    const val NOW_YEAR = 2026

    /** Назви стилів для опису згенерованих моделей. */
    val styles = linkedMapOf(
        "dominican" to "храм з куполом",
        "ratusha" to "ратуша / вежа",
        "opera" to "театр",
        "potocki" to "палац / особняк"
    )

    /**
     * The catalogued ids equal the keys of styles, so a bare style key passed to get resolves to
     * one of these four entries.
     */
    val all: List<HistoricModel> = listOf(
        HistoricModel("opera", "Оперний театр (1897 рік)",
            "Первісний вигляд будівлі · Львів", "Зиґмунт Горголевський",
            "opera", 1897, 1900),
        HistoricModel("ratusha", "Ратуша (1835 рік)",
            "Вежа після перебудови 1827–1835 · Львів", "Й. Маркль, Ф. Трешер",
            "ratusha", 1827, 1835),
        HistoricModel("dominican", "Домініканський собор (1764 рік)",
            "Бароковий храм з еліптичним куполом · Львів", "Ян де Вітте",
            "dominican", 1749, 1764),
        HistoricModel("potocki", "Палац Потоцьких (1880-ті)",
            "Резиденція у стилі класицизму · Львів", "Луї Довернь",
            "potocki", 1880, 1888)
    )

    /**
     * Holds only generated models, keyed "gen:<poi id>". A concurrent map lets specFor calls from
     * different threads write to it. Nothing in this object removes entries, and a repeated
     * specFor for the same point overwrites its entry.
     */
    private val registry = ConcurrentHashMap<String, HistoricModel>()

    /**
     * The fixed list is checked first. Registry keys all carry the "gen:" prefix, so they never
     * shadow a catalogued id.
     */
    fun get(id: String): HistoricModel? = all.find { it.id == id } ?: registry[id]

    /** Визначає стиль за ключовими словами в тексті. */
    fun styleFor(text: String): String? {
        // Lower-casing with Locale.ROOT keeps the match independent of the device language. Every
        // keyword below is already lower case.
        val t = text.lowercase(Locale.ROOT)
        // Groups are tried in order and the first hit wins. Matching is plain substring, so a
        // keyword inside a longer word also counts. For example, "castle museum" becomes
        // "ratusha", because the tower group precedes the palace group.
        return when {
            listOf("собор", "церкв", "храм", "костел", "монастир", "каплиц", "базилік", "мечеть", "синагог",
                "cathedral", "church", "basilica", "chapel", "mosque", "synagogue", "temple",
                "place_of_worship", "monastery").any { t.contains(it) } -> "dominican"
            listOf("ратуш", "вежа", "башта", "замок", "фортец", "брама",
                "tower", "castle", "fort", "city_gate", "town hall", "townhall").any { t.contains(it) } -> "ratusha"
            listOf("театр", "опер", "філармон", "концерт",
                "theatre", "theater", "opera", "concert").any { t.contains(it) } -> "opera"
            // Text that matches no group yields null, and specFor then has no style to fall back
            // on.
            listOf("палац", "маєток", "особняк", "резиденц", "музей", "галере",
                "palace", "manor", "mansion", "museum", "gallery", "historic building").any { t.contains(it) } -> "potocki"
            else -> null
        }
    }

    /**
     * Підбирає модель для точки: готову [HistoricModel] за її ідентифікатором або
     * ТИПОВУ реконструкцію її стилю (рік береться лише з правдоподібного діапазону).
     * Згенеровану модель реєструємо, щоб [get] знаходив її за id.
     */
    fun specFor(poi: Poi): HistoricModel? {
        // An explicit model id that resolves wins outright. An id that resolves to nothing falls
        // through to style-based generation.
        poi.historicModel?.let { get(it)?.let { s -> return s } }
        // Without a styleId nothing is generated or registered.
        val style = poi.styleId ?: return null
        // Only years from 800 to 2024 inclusive count as known. For example, 1750 passes 1747 and
        // 1750 below, while null or 3000 passes 0 and 70, false, and 100.
        val real = poi.year?.takeIf { it in 800..2024 }
        // The description uses the style label from styles, or "будівля" when styleId is not one
        // of the four keys.
        val s = HistoricModel(
            "gen:${poi.id}", poi.name,
            "Типова 3D-реконструкція: ${styles[style] ?: "будівля"}",
            poi.architect ?: "невідомий",
            poi.id,
            real?.minus(3) ?: 0,
            real ?: 70,
            style,
            real != null,
            if (real != null) NOW_YEAR else 100
        )
        // Registering lets later get and build calls with s.id find this model and reuse its
        // styleId.
        registry[s.id] = s
        return s
    }

    /** Будує геометрію моделі (приймає і стиль, і id пам'ятки, і згенерований). */
    fun build(id: String): HoloModel = when (get(id)?.styleId ?: id) {
        "dominican" -> dominican()
        "ratusha"   -> ratusha()
        "opera"     -> opera()
        else        -> potocki()   // палац
    }

    // ---- Оперний театр: корпус, ризаліти, колонада, купол, статуї

    private fun opera(): HoloModel {
        // Main hall: width 1.0 along x, height 0.2, depth 0.6, so its side walls lie at x = ±0.5.
        val b = ModelBuilder()
        b.box(0f, 0f, 0f, 1.0f, 0.2f, 0.6f)                 // основний корпус
        // The central projection's front face is at z = 0.35 + 0.1/2 = 0.40. Window rows at 0.401
        // sit just in front of it, so they are not buried in the face's fill points.
        b.box(0f, 0f, 0.35f, 0.44f, 0.24f, 0.1f)            // центральний ризаліт
        // вікна першого ярусу
        b.windowRow(-0.20f, 0.20f, 0.012f, 0.401f, true, 5, 0.055f, 0.085f, true)
        // колонада
        for (i in 0..5) b.column(-0.17f + i * 0.068f, 0.11f, 0.405f, 0.008f, 0.09f)
        // Upper tier, with smaller arched windows at y 0.12 above the colonnade's base level.
        b.windowRow(-0.20f, 0.20f, 0.12f, 0.401f, true, 5, 0.035f, 0.06f, true)
        // The cornice line runs just above the projection top at 0.2 and just in front of its
        // face.
        b.line(-0.22f, 0.205f, 0.405f, 0.22f, 0.205f, 0.405f) // карниз
        // бічні ризаліти з банями
        for (sx in floatArrayOf(-0.40f, 0.40f)) {
            // Side projections at x = ±0.40 have their front face at 0.3 + 0.04 = 0.34, so their
            // windows sit at 0.341.
            b.box(sx, 0f, 0.3f, 0.18f, 0.23f, 0.08f)
            b.windowRow(sx - 0.07f, sx + 0.07f, 0.03f, 0.341f, true, 2, 0.04f, 0.07f, true)
            b.windowRow(sx - 0.07f, sx + 0.07f, 0.13f, 0.341f, true, 2, 0.035f, 0.06f, true)
            // The small domes start at the projection top, 0.23. The line above rises from 0.28 to
            // 0.32 over each dome.
            b.dome(sx, 0.23f, 0.3f, 0.06f, 0.04f, 0.05f, 10, 3)
            b.line(sx, 0.28f, 0.3f, sx, 0.32f, 0.3f)
        }
        // вікна головного та бічних фасадів
        b.windowRow(-0.50f, -0.26f, 0.03f, 0.301f, true, 3, 0.035f, 0.06f, true)
        // Window rows on the main hall's front face (z = 0.30) fill the stretch between the
        // central and side projections.
        b.windowRow(0.26f, 0.50f, 0.03f, 0.301f, true, 3, 0.035f, 0.06f, true)
        // Side walls are at x = ±0.5. With xAxis false the fixed coordinate acts as x, and the six
        // windows run along z from -0.25 to 0.25.
        for (sx in floatArrayOf(-0.501f, 0.501f)) {
            b.windowRow(-0.25f, 0.25f, 0.03f, sx, false, 6, 0.035f, 0.06f, true)
            // The upper side windows are flat-topped (arched = false).
            b.windowRow(-0.25f, 0.25f, 0.12f, sx, false, 6, 0.03f, 0.05f, false)
        }
        // головний купол
        b.cylinder(0f, 0.20f, -0.02f, 0.20f, 0.20f, 0.05f, 28, 14)
        // Heights chain the dome pieces: the drum runs 0.20 to 0.25, the dome 0.25 to 0.39, the
        // lantern 0.39 to 0.43, the cap 0.43 to 0.455, and the spire ends at 0.50.
        b.dome(0f, 0.25f, -0.02f, 0.20f, 0.20f, 0.14f, 18, 6)
        b.cylinder(0f, 0.39f, -0.02f, 0.028f, 0.028f, 0.04f, 10, 5)
        b.dome(0f, 0.43f, -0.02f, 0.03f, 0.03f, 0.025f, 8, 2)
        b.line(0f, 0.455f, -0.02f, 0f, 0.50f, -0.02f)
        // задній об'єм + постамент зі скульптурами
        b.box(0f, 0.2f, -0.22f, 0.5f, 0.08f, 0.16f)
        // solid = false draws the plinth as edges only, without fill points.
        b.box(0f, 0.24f, 0.37f, 0.12f, 0.03f, 0.05f, false)
        // The central figure stands on the plinth top at 0.24 + 0.03 = 0.27 and is the only winged
        // one.
        b.statue(0f, 0.27f, 0.37f, 0.10f, true)
        b.statue(-0.19f, 0.24f, 0.39f, 0.06f, false)
        b.statue(0.19f, 0.24f, 0.39f, 0.06f, false)
        return b.build()
    }

    // ---- Ратуша: чотириповерховий корпус, вежа з годинником і ліхтарем

    private fun ratusha(): HoloModel {
        val b = ModelBuilder()
        // Body faces lie at x = ±0.35 and z = ±0.30. The windows below sit 0.001 outside them.
        b.box(0f, 0f, 0f, 0.70f, 0.28f, 0.60f)               // корпус
        for (f in 0..3) {                                    // фасади з рядами вікон
            // Four floors at y 0.02, 0.085, 0.15 and 0.215. Only the ground floor (f == 0) gets
            // arched windows.
            val y = 0.02f + f * 0.065f
            b.windowRow(-0.33f, 0.33f, y, 0.301f, true, 8, 0.028f, 0.04f, f == 0)
            b.windowRow(-0.33f, 0.33f, y, -0.301f, true, 8, 0.028f, 0.04f, f == 0)
            b.windowRow(-0.28f, 0.28f, y, 0.351f, false, 7, 0.028f, 0.04f, f == 0)
            b.windowRow(-0.28f, 0.28f, y, -0.351f, false, 7, 0.028f, 0.04f, f == 0)
        }
        // The tower rests on the roof at 0.28 and rises to 0.68, where the clock tier box starts.
        // Its faces are at ±0.085.
        b.box(0f, 0.28f, 0f, 0.17f, 0.40f, 0.17f)            // вежа
        for (r in 0..4) {
            val y = 0.31f + r * 0.07f
            // Direction (1, 0) lays a window along x on the front and back faces. Direction (0, 1)
            // lays it along z on the side faces.
            b.window(0f, y, 0.086f, 1f, 0f, 0.03f, 0.045f, true)
            b.window(0f, y, -0.086f, 1f, 0f, 0.03f, 0.045f, true)
            b.window(0.086f, y, 0f, 0f, 1f, 0.03f, 0.045f, true)
            b.window(-0.086f, y, 0f, 0f, 1f, 0.03f, 0.045f, true)
        }
        // годинниковий ярус
        b.box(0f, 0.68f, 0f, 0.19f, 0.08f, 0.19f)
        // Each q picks one face of the clock tier. For q = 0, sa = 0 and ca = 1, so the dial
        // centre is (0, 0.72, 0.097). For q = 1 it is (0.097, 0.72, 0). The tier is 0.19 wide, so
        // 0.097 sits just outside its face at 0.095.
        for (q in 0..3) {
            val a = Math.PI / 2 * q
            val sa = sin(a).toFloat()
            val ca = cos(a).toFloat()
            val rx = sa * 0.097f
            val rz = ca * 0.097f
            // циферблат і стрілки на грані вежі
            val steps = 16
            // The dial is a 16-chord circle of radius 0.03. Its in-face horizontal axis is (ca,
            // -sa) and its vertical axis is y.
            for (i in 0 until steps) {
                val t1 = Math.PI * 2 * i / steps
                val t2 = Math.PI * 2 * (i + 1) / steps
                val r = 0.03f
                b.line(rx + ca * r * cos(t1).toFloat(), sin(t1).toFloat() * r + 0.72f,
                    rz - sa * r * cos(t1).toFloat(),
                    rx + ca * r * cos(t2).toFloat(), sin(t2).toFloat() * r + 0.72f,
                    rz - sa * r * cos(t2).toFloat())
            }
            // One hand points straight up by 0.025. The other lies along the face's horizontal
            // axis, 0.018 long.
            b.line(rx, 0.72f, rz, rx, 0.745f, rz)
            b.line(rx, 0.72f, rz, ca * 0.018f + rx, 0.72f, rz - 0.018f * sa)
        }
        // The neck spans the tier top at 0.76 to 0.86. vert defaults to seg, so it gets 8 vertical
        // edges.
        b.cylinder(0f, 0.76f, 0f, 0.10f, 0.10f, 0.10f, 8)   // шийка
        b.ring(0f, 0.86f, 0f, 0.125f, 0.125f, 8)            // балюстрада
        b.ring(0f, 0.885f, 0f, 0.125f, 0.125f, 8)
        // Sixteen dimmer posts at brightness 0.7 join the two balustrade rings.
        for (i in 0..15) {
            val t = Math.PI * 2 * i / 16
            val x = (cos(t).toFloat() * 0.125f)
            val z = (sin(t).toFloat() * 0.125f)
            b.line(x, 0.86f, z, x, 0.885f, z, 0.7f)
        }
        // The lantern dome runs 0.86 to 0.93, the cylinder 0.93 to 0.97, and the cap 0.97 to 0.99,
        // where the spire begins.
        b.dome(0f, 0.86f, 0f, 0.085f, 0.085f, 0.07f, 8, 3)
        b.cylinder(0f, 0.93f, 0f, 0.022f, 0.022f, 0.04f, 8, 4)
        b.dome(0f, 0.97f, 0f, 0.025f, 0.025f, 0.02f, 8, 2)
        b.line(0f, 0.99f, 0f, 0f, 1.08f, 0f)                 // шпиль із прапорцем
        // These two lines close a small flag triangle pointing toward +x between heights 1.06 and
        // 1.03.
        b.line(0f, 1.06f, 0f, 0.05f, 1.045f, 0f)
        b.line(0.05f, 1.045f, 0f, 0f, 1.03f, 0f)
        return b.build()
    }

    // ---- Домініканський собор: фасад + 2 вежі + купол на барабані

    private fun dominican(): HoloModel {
        val b = ModelBuilder()
        // The nave spans x ±0.275 and z -0.40 to 0.20. The side window rows sit at x = ±0.276 and
        // run along z from -0.35 to 0.15.
        b.box(0f, 0f, -0.10f, 0.55f, 0.30f, 0.60f)           // основний корпус
        b.windowRow(-0.35f, 0.15f, 0.12f, 0.276f, false, 4, 0.045f, 0.10f, true)
        b.windowRow(-0.35f, 0.15f, 0.12f, -0.276f, false, 4, 0.045f, 0.10f, true)
        // The facade block's front face is at 0.28 + 0.06 = 0.34. Its windows sit at 0.341 and its
        // columns at 0.345.
        b.box(0f, 0f, 0.28f, 0.75f, 0.36f, 0.12f)            // фасад
        for (i in 0..3) {                                    // парні колони фасаду
            // Paired columns are centred at x = -0.27, -0.09, 0.09 and 0.27, offset ±0.02 each.
            val x = -0.27f + i * 0.18f
            b.column(x - 0.02f, 0.02f, 0.345f, 0.012f, 0.30f)
            b.column(x + 0.02f, 0.02f, 0.345f, 0.012f, 0.30f)
        }
        // The portal starts at ground level, 0.10 wide and 0.16 tall including its arch.
        b.window(0f, 0f, 0.341f, 1f, 0f, 0.10f, 0.16f, true) // портал
        b.window(0f, 0.20f, 0.341f, 1f, 0f, 0.07f, 0.10f, true)
        b.window(-0.18f, 0.08f, 0.341f, 1f, 0f, 0.05f, 0.09f, true)
        b.window(0.18f, 0.08f, 0.341f, 1f, 0f, 0.05f, 0.09f, true)
        b.line(-0.375f, 0.33f, 0.345f, 0.375f, 0.33f, 0.345f) // карниз
        // The gable stands on the facade top at 0.36 and peaks at 0.46, where the statue below is
        // placed.
        b.gable(0f, 0.36f, 0.34f, 0.40f, 0.10f)               // фронтон
        b.statue(0f, 0.46f, 0.34f, 0.05f, false)
        // Towers at x = ±0.31 rise 0.36 to 0.50. The helmet runs 0.50 to 0.56 and the finial 0.56
        // to 0.59, then a cross with its bar at 0.62.
        for (dx in floatArrayOf(-0.31f, 0.31f)) {
            b.box(dx, 0.36f, 0.28f, 0.12f, 0.14f, 0.12f)     // вежа
            b.window(dx, 0.39f, 0.341f, 1f, 0f, 0.035f, 0.07f, true)
            b.dome(dx, 0.50f, 0.28f, 0.06f, 0.06f, 0.06f, 10, 3) // шолом
            b.cylinder(dx, 0.56f, 0.28f, 0.015f, 0.015f, 0.03f, 6, 3)
            b.line(dx, 0.59f, 0.28f, dx, 0.64f, 0.28f)
            b.line(dx - 0.015f, 0.62f, 0.28f, dx + 0.015f, 0.62f, 0.28f)
        }
        // The elliptical drum (rx 0.26, rz 0.22) runs 0.30 to 0.36, directly under the main dome.
        // It has 32 ring chords and 16 vertical edges.
        b.cylinder(0f, 0.30f, -0.10f, 0.26f, 0.22f, 0.06f, 32, 16) // барабан купола з вікнами
        // Eight windows are placed around the drum. The direction (-sin t, cos t) turns each one
        // to follow the drum wall at its angle.
        for (i in 0..7) {
            val t = Math.PI * 2 * i / 8
            b.window(cos(t).toFloat() * 0.26f, 0.31f, -0.10f + sin(t).toFloat() * 0.22f,
                -(sin(t).toFloat()), cos(t).toFloat(), 0.04f, 0.04f, true)
        }
        // The dome rises 0.36 to 0.58, the lantern 0.58 to 0.65 and the cap 0.65 to 0.68, where
        // the cross starts.
        b.dome(0f, 0.36f, -0.10f, 0.26f, 0.22f, 0.22f, 20, 7)
        b.cylinder(0f, 0.58f, -0.10f, 0.04f, 0.04f, 0.07f, 10, 5)
        b.dome(0f, 0.65f, -0.10f, 0.045f, 0.045f, 0.03f, 10, 2)
        b.line(0f, 0.68f, -0.10f, 0f, 0.76f, -0.10f)           // хрест
        b.line(-0.02f, 0.735f, -0.10f, 0.02f, 0.735f, -0.10f)
        return b.build()
    }

    // ---- Палац: корпус, ризаліт із колонами й фронтоном, надбудова на даху, бічні флігелі, балюстрада

    private fun potocki(): HoloModel {
        val b = ModelBuilder()
        // The body's front face is at z = 0.175, so the windows sit at 0.176. The two groups leave
        // x -0.16 to 0.16 free for the central projection, which is 0.30 wide.
        b.box(0f, 0f, 0f, 0.90f, 0.22f, 0.35f)               // 2-поверховий корпус
        for (f in 0..1) {                                    // вікна двох поверхів головного фасаду
            val y = 0.03f + f * 0.10f
            b.windowRow(-0.44f, -0.16f, y, 0.176f, true, 4, 0.035f, 0.065f, f == 0)
            b.windowRow(0.16f, 0.44f, y, 0.176f, true, 4, 0.035f, 0.065f, f == 0)
        }
        // The projection's front face is at 0.20 + 0.04 = 0.24. Its door sits at 0.241 and its
        // columns at 0.245.
        b.box(0f, 0f, 0.20f, 0.30f, 0.26f, 0.08f)            // головний ризаліт
        // Four upper-floor columns at x ≈ -0.1, -0.033, 0.033 and 0.1 stand on y 0.10 and are 0.12
        // tall.
        for (i in 0..3) b.column(-0.1f + i * 0.0667f, 0.10f, 0.245f, 0.009f, 0.12f)
        b.window(0f, 0f, 0.241f, 1f, 0f, 0.07f, 0.09f, true)
        // The balcony rail runs at z 0.26. The two short lines return it to the projection face at
        // 0.24.
        b.line(-0.13f, 0.10f, 0.26f, 0.13f, 0.10f, 0.26f)     // балкон між колонами
        b.line(-0.13f, 0.10f, 0.26f, -0.13f, 0.10f, 0.24f)
        b.line(0.13f, 0.10f, 0.26f, 0.13f, 0.10f, 0.24f)
        b.gable(0f, 0.26f, 0.24f, 0.26f, 0.06f)              // фронтон
        val ridge = 0.26f
        // The second loop value is a z coordinate. Each corner (±0.12, 0.26, 0.06 or 0.24) is
        // pulled halfway toward x 0 and z 0.15. That reaches (±0.06, 0.36, 0.105 or 0.195),
        // exactly the corners of the rooftop box below.
        for (sx in floatArrayOf(-0.12f, 0.12f)) for (sy in floatArrayOf(0.06f, 0.24f))
            b.line(sx, ridge, sy, sx * 0.5f, ridge + 0.10f, (sy - 0.15f) * 0.5f + 0.15f)
        // The edge-only rooftop box spans x ±0.06, z 0.105 to 0.195 and y 0.36 to 0.39. The mast
        // continues from 0.39 to 0.44.
        b.box(0f, ridge + 0.10f, 0.15f, 0.12f, 0.03f, 0.09f, false) // надбудова на даху
        b.line(0f, ridge + 0.13f, 0.15f, 0f, ridge + 0.18f, 0.15f)
        for (sx in floatArrayOf(-0.52f, 0.52f)) {             // бічні флігелі
            // The wings span x 0.44 to 0.60 on each side and z -0.175 to 0.375.
            b.box(sx, 0f, 0.10f, 0.16f, 0.20f, 0.55f)
            // вікна на зовнішній грані флігеля
            val fx = if (sx > 0) sx + 0.081f else sx - 0.081f
            // fx is the outer wall at ±0.60, pushed out by 0.001. The windows run along z from
            // -0.12 to 0.32.
            b.windowRow(-0.12f, 0.32f, 0.03f, fx, false, 5, 0.03f, 0.06f, true)
            b.windowRow(-0.12f, 0.32f, 0.12f, fx, false, 5, 0.03f, 0.05f, false)
            b.line(sx - 0.08f, 0.20f, -0.175f, sx - 0.04f, 0.27f, -0.14f) // скати даху флігеля
            b.line(sx + 0.08f, 0.20f, -0.175f, sx + 0.04f, 0.27f, -0.14f)
            b.line(sx - 0.08f, 0.20f, 0.375f, sx - 0.04f, 0.27f, 0.34f)
            b.line(sx + 0.08f, 0.20f, 0.375f, sx + 0.04f, 0.27f, 0.34f)
            b.line(sx - 0.04f, 0.27f, -0.14f, sx - 0.04f, 0.27f, 0.34f)
            b.line(sx + 0.04f, 0.27f, -0.14f, sx + 0.04f, 0.27f, 0.34f)
        }
        for (i in 0..29) {                                   // балюстрада над карнизом
            val x = -0.45f + i * 0.031f
            b.line(x, 0.22f, 0.176f, x, 0.245f, 0.176f, 0.6f)
        }
        b.line(-0.45f, 0.245f, 0.176f, 0.45f, 0.245f, 0.176f)
        return b.build()
    }

    // ---- Конструктор моделі

    private class ModelBuilder {
        /**
         * Each point uses 6 floats: x, y, z, then its brightness written three times. pointCount
         * counts floats, not points. The initial room is 16384 points.
         */
        private var points = FloatArray(16384 * 6)
        private var pointCount = 0
        /**
         * Each segment stores both endpoints as 6 floats. lineCount also counts floats.
         */
        private var lines = FloatArray(4096 * 6)
        private var lineCount = 0
        /**
         * Every builder starts from the same seed, so each style's random fill comes out identical
         * on every build call.
         */
        private var seed = 12345

        /**
         * The seed update is a linear congruential step with 32-bit Int wraparound. Taking bits 8
         * to 23 gives 0..65535, which maps to the range 0 to 1 inclusive.
         */
        private fun rnd(): Float {
            seed = seed * 1103515245 + 12345
            return (seed ushr 8 and 0xFFFF) / 65535f
        }

        fun point(x: Float, y: Float, z: Float, br: Float) {
            // The buffer doubles when the next 6 floats would not fit. The zero padding is dropped
            // later by build.
            if (pointCount + 6 > points.size) points = points.copyOf(points.size * 2)
            points[pointCount++] = x; points[pointCount++] = y; points[pointCount++] = z
            points[pointCount++] = br; points[pointCount++] = br
            points[pointCount++] = br
        }

        /**
         * Besides the segment record, each line is sampled into the point cloud, so its edges also
         * show as dots.
         */
        fun line(x1: Float, y1: Float, z1: Float, x2: Float, y2: Float, z2: Float, br: Float = 1f) {
            if (lineCount + 6 > lines.size) lines = lines.copyOf(lines.size * 2)
            lines[lineCount++] = x1; lines[lineCount++] = y1; lines[lineCount++] = z1
            lines[lineCount++] = x2; lines[lineCount++] = y2; lines[lineCount++] = z2
            val dx = x2 - x1; val dy = y2 - y1; val dz = z2 - z1
            val len = Math.sqrt((dx * dx + dy * dy + dz * dz).toDouble()).toFloat()
            // Samples fall about every 0.005 units, n + 1 of them including both ends. For
            // example, length 0.1 gives n = 20 and 21 points. A zero-length line still emits 2
            // coincident points.
            val n = maxOf(1, (len / 0.005f).toInt())
            for (i in 0..n) {
                val t = i.toFloat() / n
                point(dx * t + x1, dy * t + y1, dz * t + z1, br)
            }
        }

        /** Заповнення паралелограма випадковими точками. */
        fun fill(ox: Float, oy: Float, oz: Float, ux: Float, uy: Float, uz: Float,
                 vx: Float, vy: Float, vz: Float, density: Float = 0.022f, br: Float = 0.35f) {
            // The parallelogram is cut into nu × nv cells of about density size, with one jittered
            // point per cell. For example, a face 1.0 × 0.2 at 0.022 gives 45 × 9 = 405 points,
            // each at 70 to 100% of br.
            val lenU = sqrt((ux * ux + uy * uy + uz * uz).toDouble()).toFloat()
            val lenV = sqrt((vx * vx + vy * vy + vz * vz).toDouble()).toFloat()
            val nu = maxOf(1, (lenU / density).toInt())
            val nv = maxOf(1, (lenV / density).toInt())
            for (i in 0 until nu) for (j in 0 until nv) {
                val u = (i + rnd()) / nu; val v = (j + rnd()) / nv
                point(ox + ux * u + vx * v, oy + uy * u + vy * v, oz + uz * u + vz * v,
                    (0.7f + rnd() * 0.3f) * br)
            }
        }

        /**
         * cx and cz are the centre of the footprint, while y0 is the bottom. The 12 edges are
         * always drawn.
         */
        fun box(cx: Float, y0: Float, cz: Float, w: Float, h: Float, d: Float, solid: Boolean = true) {
            val x0 = cx - w / 2; val x1 = cx + w / 2
            val z0 = cz - d / 2; val z1 = cz + d / 2
            val y1 = y0 + h
            for (y in floatArrayOf(y0, y1)) {
                line(x0, y, z0, x1, y, z0); line(x1, y, z0, x1, y, z1)
                line(x1, y, z1, x0, y, z1); line(x0, y, z1, x0, y, z0)
            }
            // вертикальні ребра
            line(x0, y0, z0, x0, y1, z0); line(x1, y0, z0, x1, y1, z0)
            line(x1, y0, z1, x1, y1, z1); line(x0, y0, z1, x0, y1, z1)
            if (solid) {
                // The solid fill covers the front (z1), back (z0), left (x0) and right (x1) walls,
                // then the top with a coarser grid and dimmer points. The bottom is never filled.
                fill(x0, y0, z1, w, 0f, 0f, 0f, h, 0f)
                fill(x0, y0, z0, w, 0f, 0f, 0f, h, 0f)
                fill(x0, y0, z0, 0f, 0f, d, 0f, h, 0f)
                fill(x1, y0, z0, 0f, 0f, d, 0f, h, 0f)
                fill(x0, y1, z0, w, 0f, 0f, 0f, 0f, d, 0.03f, 0.25f)
            }
        }

        /**
         * An ellipse at height y, approximated by seg chords.
         */
        fun ring(cx: Float, y: Float, cz: Float, rx: Float, rz: Float, seg: Int, br: Float = 1f) {
            for (i in 0 until seg) {
                val a1 = Math.PI * 2 * i / seg
                val a2 = Math.PI * 2 * (i + 1) / seg
                line(cx + cos(a1).toFloat() * rx, y, cz + sin(a1).toFloat() * rz,
                    cx + cos(a2).toFloat() * rx, y, cz + sin(a2).toFloat() * rz, br)
            }
        }

        /**
         * vert vertical edges join the two rings and may differ from the ring's seg count.
         */
        fun cylinder(cx: Float, y0: Float, cz: Float, rx: Float, rz: Float, h: Float, seg: Int, vert: Int = seg) {
            ring(cx, y0, cz, rx, rz, seg)
            ring(cx, y0 + h, cz, rx, rz, seg)
            for (i in 0 until vert) {
                val a = Math.PI * 2 * i / vert
                val x = cx + cos(a).toFloat() * rx
                val z = cz + sin(a).toFloat() * rz
                line(x, y0, z, x, y0 + h, z)
            }
        }

        fun column(x: Float, y0: Float, z: Float, r: Float, h: Float) {
            cylinder(x, y0, z, r, r, h, 8, 4)
        }

        /**
         * Builds a quarter ellipsoid. Each meridian climbs from the base ring (p = 0) to the apex
         * (p = π/2) in 14 chords.
         */
        fun dome(cx: Float, y0: Float, cz: Float, rx: Float, rz: Float, h: Float,
                 meridians: Int = 16, parallels: Int = 5) {
            for (i in 0 until meridians) {
                val a = Math.PI * 2 * i / meridians
                val steps = 14
                for (j in 0 until steps) {
                    val p1 = Math.PI / 2 * j / steps
                    val p2 = Math.PI / 2 * (j + 1) / steps
                    line(cx + cos(p1).toFloat() * rx * cos(a).toFloat(), y0 + sin(p1).toFloat() * h,
                        cz + cos(p1).toFloat() * rz * sin(a).toFloat(),
                        cx + cos(p2).toFloat() * rx * cos(a).toFloat(), y0 + sin(p2).toFloat() * h,
                        cz + cos(p2).toFloat() * rz * sin(a).toFloat())
                }
            }
            // Parallels start at the base ring and stop below the apex. Each uses twice as many
            // chords as there are meridians.
            for (j in 0 until parallels) {
                val p = Math.PI / 2 * j / parallels
                ring(cx, y0 + sin(p).toFloat() * h, cz,
                    rx * cos(p).toFloat(), rz * cos(p).toFloat(), meridians * 2, 0.8f)
            }
            // The fill scales with footprint area and is clamped to 150..3000. For example, rx =
            // rz = 0.2 gives 360 points, while 0.03 gives 8 and is raised to 150.
            val fillCount = (rx * rz * 9000).toInt().coerceIn(150, 3000)
            for (i in 0 until fillCount) {
                val a = rnd() * Math.PI * 2
                // The square root of a uniform value biases p toward π/2, which crowds the fill
                // points toward the apex.
                val p = sqrt(rnd().toDouble()) * Math.PI / 2
                point(cx + cos(p).toFloat() * rx * cos(a).toFloat(), y0 + sin(p).toFloat() * h,
                    cz + cos(p).toFloat() * rz * sin(a).toFloat(), 0.35f)
            }
        }

        /** Вікно: прямокутник, зверху арка (якщо arched) або перемичка. */
        fun window(x: Float, y: Float, z: Float, dx: Float, dz: Float,
                   w: Float, h: Float, arched: Boolean) {
            // (dx, dz) is the unit direction along the wall, and hx, hz are half-width offsets.
            // With an arch, the sides stop w/2 short so that the semicircle ends at exactly y + h.
            // For example, w 0.055 and h 0.085 give sides of 0.0575.
            val hx = dx * w / 2; val hz = dz * w / 2
            val top = if (arched) y + h - w / 2 else y + h
            line(x - hx, y, z - hz, x + hx, y, z + hz, 0.8f)
            line(x - hx, y, z - hz, x - hx, top, z - hz, 0.8f)
            line(x + hx, y, z + hz, x + hx, top, z + hz, 0.8f)
            if (arched) {
                // The arch sweeps from angle 0 at the +hx side to π at the -hx side, in 8 chords.
                val seg = 8
                for (i in 0 until seg) {
                    val t1 = Math.PI * i / seg
                    val t2 = Math.PI * (i + 1) / seg
                    val c1 = cos(t1).toFloat(); val c2 = cos(t2).toFloat()
                    line(x + hx * c1, top + w / 2 * sin(t1).toFloat(), z + hz * c1,
                        x + hx * c2, top + w / 2 * sin(t2).toFloat(), z + hz * c2, 0.8f)
                }
            } else {
                line(x - hx, top, z - hz, x + hx, top, z + hz, 0.8f)
            }
        }

        /**
         * n windows are centred in equal slots. For example, 5 windows from -0.20 to 0.20 land at
         * -0.16, -0.08, 0, 0.08 and 0.16. z is the fixed wall coordinate, and it is treated as x
         * when xAxis is false.
         */
        fun windowRow(x0: Float, x1: Float, y: Float, z: Float, xAxis: Boolean,
                      n: Int, w: Float, h: Float, arched: Boolean) {
            for (i in 0 until n) {
                val t = (i + 0.5f) / n
                val pv = x0 + (x1 - x0) * t
                if (xAxis) window(pv, y, z, 1f, 0f, w, h, arched)
                else window(z, y, pv, 0f, 1f, w, h, arched)
            }
        }

        /**
         * A triangle in the plane z. The fill is a rectangle half the base wide and 0.6 h tall,
         * centred on cx.
         */
        fun gable(cx: Float, y: Float, z: Float, w: Float, h: Float) {
            line(cx - w / 2, y, z, cx + w / 2, y, z)
            line(cx - w / 2, y, z, cx, y + h, z)
            line(cx + w / 2, y, z, cx, y + h, z)
            fill(cx - w / 4, y, z, w / 2, 0f, 0f, 0f, h * 0.6f, 0f, 0.02f, 0.3f)
        }

        /**
         * The body is a cylinder 0.45 s tall. Two small rings sit at 0.55 s and 0.62 s, and a
         * vertical axis line runs to 0.95 s.
         */
        fun statue(x: Float, y: Float, z: Float, s: Float, wings: Boolean) {
            cylinder(x, y, z, s * 0.12f, s * 0.12f, s * 0.45f, 8, 4)
            ring(x, y + 0.55f * s, z, s * 0.07f, s * 0.07f, 10)
            ring(x, y + 0.62f * s, z, s * 0.05f, s * 0.05f, 10)
            line(x, y + 0.45f * s, z, x, y + 0.95f * s, z)
            // The winged form draws two V-shaped line pairs. The other form draws a single raised
            // diagonal toward +x.
            if (wings) {
                line(x, y + s * 0.4f, z, x - s * 0.35f, y + s * 0.8f, z)
                line(x - s * 0.35f, y + s * 0.8f, z, x - s * 0.15f, y + s * 0.3f, z)
                line(x, y + s * 0.4f, z, x + s * 0.35f, y + s * 0.8f, z)
                line(x + s * 0.35f, y + s * 0.8f, z, x + s * 0.15f, y + s * 0.3f, z)
            } else {
                line(x, y + s * 0.4f, z, x + s * 0.25f, y + s * 0.75f, z)
            }
            // Sixty random points fill a 0.2 s wide volume over the lower half of the figure.
            for (i in 0..59) {
                point(x + (rnd() - 0.5f) * s * 0.2f, y + rnd() * s * 0.5f,
                    z + (rnd() - 0.5f) * s * 0.2f, 0.9f)
            }
        }

        /**
         * Both arrays are trimmed to the floats actually written.
         */
        fun build() = HoloModel(
            points.copyOf(pointCount), lines.copyOf(lineCount)
        )
    }
}
