/*
 * Generates a repeatable world of virtual 3D objects within a latitude/longitude box by splitting
 * space into fixed grid cells and seeding a small generator from each cell's indices, so the same
 * query always yields the same objects. near() scans the cells around a point and checks each cell
 * centre against the city list to choose object count and model pool. It keeps objects inside the
 * radius, then appends the landmark of each city whose centre is in range. spec() turns a Spot
 * into a PostSpec through ObjectLibrary.
 */
package ua.norsaro.arspace.ar

import kotlin.math.cos
import kotlin.math.floor
import ua.norsaro.arspace.data.Geo
import ua.norsaro.arspace.data.LatLon

/**
 * «Віртуальна Україна» — детермінований світ 3D-об'єктів у межах України:
 * простір поділено на сітку комірок, у кожній — псевдовипадкові об'єкти
 * (у містах щільніше), а в кожному місті — його символ.
 */
object VirtualUkraine {

    /**
     * cityAt treats radiusM as a distance in metres from (lat, lon).
     */
    class City(val name: String, val lat: Double, val lon: Double, val radiusM: Double, val landmark: String)

    /** Міста та їхні символи (у кожного — фіксований орієнтир-модель). */
    private val CITIES = listOf(
        City("Київ", 50.4501, 30.5234, 14000.0, "dragon"),
        City("Львів", 49.8419, 24.0315, 7000.0, "castle"),
        City("Одеса", 46.4825, 30.7233, 9000.0, "lighthouse"),
        City("Харків", 49.9935, 36.2304, 11000.0, "rocket"),
        City("Дніпро", 48.4647, 35.0462, 11000.0, "satellite"),
        City("Запоріжжя", 47.8388, 35.1396, 9000.0, "bridge"),
        City("Вінниця", 49.2331, 28.4682, 6000.0, "fountain"),
        City("Полтава", 49.5883, 34.5514, 5000.0, "korovai"),
        City("Чернігів", 51.4982, 31.2893, 5000.0, "church"),
        City("Черкаси", 49.4444, 32.0598, 5000.0, "swan"),
        City("Житомир", 50.2547, 28.6587, 5000.0, "astronaut"),
        City("Суми", 50.9077, 34.7981, 5000.0, "rose"),
        City("Хмельницький", 49.4229, 26.9871, 5000.0, "balloons"),
        City("Чернівці", 48.2915, 25.9403, 5000.0, "eiffel"),
        City("Рівне", 50.6199, 26.2516, 5000.0, "planet"),
        City("Івано-Франківськ", 48.9226, 24.7111, 5000.0, "bandura"),
        City("Тернопіль", 49.5535, 25.5948, 5000.0, "whale"),
        City("Луцьк", 50.7472, 25.3254, 5000.0, "obelisk"),
        City("Ужгород", 48.6208, 22.2879, 4000.0, "sakura"),
        City("Кропивницький", 48.5079, 32.2623, 5000.0, "sunflower"),
        City("Миколаїв", 46.9750, 31.9946, 7000.0, "dolphin"),
        City("Херсон", 46.6354, 32.6169, 6000.0, "flag_ua"),
        City("Біла Церква", 49.7968, 30.1311, 4000.0, "galaxy"),
        City("Кременчук", 49.0659, 33.4204, 4000.0, "windmill"),
        City("Кривий Ріг", 47.9105, 33.3918, 9000.0, "crystal"),
        City("Мукачево", 48.4393, 22.7179, 3000.0, "castle"),
        City("Кам'янець-Подільський", 48.6845, 26.5856, 3000.0, "castle"),
        City("Яремче", 48.4583, 24.5528, 2500.0, "mountain"),
        City("Буковель", 48.3600, 24.4100, 2500.0, "snowflake"),
        City("Умань", 48.7484, 30.2219, 3500.0, "fountain"),
    )

    /**
     * Cells whose centre lies in a city draw models from this pool; all other cells use
     * villagePool.
     */
    private val cityPool = listOf(
        "fountain", "streetlamp", "balloons", "fireworks", "lantern", "rocket", "ufo", "dragon", "whale",
        "jellyfish", "astronaut", "galaxy", "planet", "butterfly", "heart", "star", "flag_ua", "pysanka",
        "gift", "comet", "satellite", "moon", "dolphin", "octopus", "cat", "dog", "skyscraper", "rubik",
        "icosa", "mobius",
    )
    private val villagePool = listOf(
        "hata", "krynytsia", "stork", "sunflower", "kolosky", "glechyk", "korovai", "windmill", "motanka",
        "kalyna", "oak", "duck", "hedgehog", "rabbit", "owl", "fireflies", "bee", "pysanka", "bandura",
        "mushroom", "pine", "daisy", "frog", "snail", "ladybug", "butterfly", "rainbow", "ufo", "flag_ua", "swan",
    )
    /**
     * Membership sets Spot.flying, which makes spec() lift the object above ground.
     */
    private val FLYING = setOf(
        "ufo", "dragon", "whale", "jellyfish", "astronaut", "galaxy", "planet", "comet", "satellite", "moon",
        "balloons", "fireworks", "stork", "butterfly", "bee", "fireflies", "rainbow", "star", "heart", "dolphin",
        "octopus", "swan", "owl",
    )

    val cities: List<City> get() = CITIES
    /**
     * Both bounds are inclusive; outside this box near() returns nothing, even when its radius
     * would reach inside.
     */
    fun inUkraine(lat: Double, lon: Double) = lon in 22.0..40.5 && lat in 44.0..52.6

    fun cityAt(lat: Double, lon: Double): City? {
        val here = LatLon(lat, lon)
        // List order decides when circles overlap, because the first matching city wins.
        return CITIES.firstOrNull { Geo.distance(here, LatLon(it.lat, it.lon)) <= it.radiusM }
    }

    /**
     * Об'єкти в радіусі [radiusM] від точки: процедурні об'єкти комірок сітки
     * та символи міст. Поза Україною — порожньо.
     */
    fun near(
        lat: Double,
        lon: Double,
        radiusM: Double,
        density: Float = 1f,
    ): List<Spot> {
        if (!inUkraine(lat, lon)) return emptyList()
        val here = LatLon(lat, lon)
        val out = ArrayList<Spot>()

        // Converts the radius to degrees at about 111 km per degree; clamping the cosine at 0.2
        // caps dLon at five times dLat. At 500 m and latitude 50, dLat≈0.0045 and dLon≈0.0070.
        val dLat = radiusM / 111_000.0
        val dLon = radiusM / (cos(Math.toRadians(lat)).coerceAtLeast(0.2) * 111_000.0)
        // Floor picks the cells that cover the bounding square, which gives roughly 6×6 cells for
        // the 500 m example.
        val cy0 = floor((lat - dLat) / CELL_DEG_LAT).toLong()
        val cy1 = floor((lat + dLat) / CELL_DEG_LAT).toLong()
        val cx0 = floor((lon - dLon) / CELL_DEG_LON).toLong()
        val cx1 = floor((lon + dLon) / CELL_DEG_LON).toLong()
        for (cy in cy0..cy1) for (cx in cx0..cx1) {
            val clat = (cy + 0.5) * CELL_DEG_LAT
            val clon = (cx + 0.5) * CELL_DEG_LON
            // The whole cell takes its city status from its centre, even when only part of it lies
            // in the city.
            val city = cityAt(clat, clon)
            // Зерно залежить лише від комірки — її вміст щоразу той самий.
            val cellSeed = (cx * 73856093L) xor (cy * 19349663L)
            // Count uses its own generator, so each object's properties don't depend on how many
            // draws the count took.
            val r0 = Rnd(cellSeed)
            val count = when {
                // r0.next() is below 1, so density 2 gives at most 1+4=5 objects.
                city != null -> 1 + (r0.next() * 2.2f * density).toInt() // місто: 1..3 об'єкти
                // From density 4/3 upward, every village cell gets one object.
                r0.next() < 0.75f * density -> 1
                else -> 0
            }
            for (k in 0 until count) {
                // Object k is seeded from the cell and k alone, so its position and look stay the
                // same when density changes its count.
                val r = Rnd(31 * cellSeed + k * 1000003L + 7)
                // Places the object uniformly inside its cell.
                val la = (cy + r.next().toDouble()) * CELL_DEG_LAT
                val lo = (cx + r.next().toDouble()) * CELL_DEG_LON
                val pick = r.next()
                val rBig = r.next()
                val rScale = r.next()
                val rYaw = r.next()
                // Distance is tested per object, so cells in the corners of the square contribute
                // only objects that lie within the radius.
                if (Geo.distance(here, LatLon(la, lo)) <= radiusM) {
                    val pool = if (city != null) cityPool else villagePool
                    // The clamp keeps the index inside the pool even if pool.size * pick rounds up
                    // to size.
                    val id = pool[(pool.size * pick).toInt().coerceIn(0, pool.size - 1)]
                    // ~10% об'єктів — великі.
                    val big = rBig < 0.10f
                    // The id comes from the cell and k, so each one is unique and stable. The
                    // scale is 2.0 for big objects and 1.0 up to below 1.5 for the rest.
                    out += Spot(
                        "vu:$cx:$cy:$k",
                        la,
                        lo,
                        id,
                        if (big) 2.0f else 0.5f * rScale + 1.0f,
                        rYaw * 360f,
                        id in FLYING,
                        city?.name,
                    )
                }
            }
        }
        // Символи міст у радіусі.
        for (c in CITIES) {
            // Landmarks ignore the grid and are tested only by distance to the city centre.
            if (Geo.distance(here, LatLon(c.lat, c.lon)) <= radiusM) {
                out += Spot("vu:city:${c.name}", c.lat, c.lon, c.landmark, 4.0f, 0f, c.landmark in FLYING, c.name, true)
            }
        }
        // Grid objects come row by row, followed by the landmarks.
        return out
    }

    fun spec(s: Spot): PostSpec? {
        // Returns null if either lookup fails for the model id.
        val entry = ObjectLibrary.get(s.modelId) ?: return null
        val model = ObjectLibrary.model(s.modelId) ?: return null
        val where = s.city ?: "Віртуальна Україна"
        // The value after lon is (scale-1)*0.8+1.2 for flying objects, so 1.2 at scale 1 and 3.6
        // for a scale-4 landmark; ground objects use -1.4.
        return PostSpec(
            s.id,
            entry.emoji + " " + entry.title,
            // landmark = справжній символ міста; інакше — звичайний об'єкт світу
            (if (s.landmark) "Символ міста · " else "Віртуальна Україна · ") + where,
            s.lat,
            s.lon,
            if (s.flying) (s.scale - 1f) * 0.8f + 1.2f else -1.4f, // літаючі — над землею
            null,
            model,
            s.scale,
            s.yawDeg,
            entry.lineColor,
            modelId = s.modelId,
            anim = entry.anim,
            accM = 3f,
            virtual = true,
        )
    }

    data class Spot(
        val id: String,
        val lat: Double,
        val lon: Double,
        val modelId: String,
        val scale: Float,
        val yawDeg: Float,
        val flying: Boolean,
        val city: String?,
        val landmark: Boolean = false, // символічний об'єкт міста (завжди БІЛЬШИЙ)
    )

    /** Детермінований послідовний ГПВЧ (лінійний конгруентний). */
    private class Rnd(seed: Long) {
        /**
         * XOR with the constant keeps seed 0 from starting the state at zero.
         */
        private var s: Long = 0x5deece66dL xor seed
        fun next(): Float {
            // Overflow wraps, so the state advances modulo 2^64.
            s = s * 6364136223846793005L + 1442695040888963407L
            // Takes the 24 bits above bit 40 and divides them by 2^24, giving [0,1) in steps of
            // 1/16777216.
            return ((s ushr 40) and 0xFFFFFF).toFloat() / 16777216f
        }
    }

    /** Розмір комірки сітки у градусах (≈200 × 200 м). */
    private const val CELL_DEG_LAT = 0.0018
    /**
     * The width is about 200 m only near latitude 50: it is about 224 m at 44° and 189 m at 52.6°.
     */
    private const val CELL_DEG_LON = 0.0028
    /**
     * Matches the "vu:" start of every Spot id that near() builds.
     */
    const val ID_PREFIX = "vu:"
}
