package ua.norsaro.arspace.ar

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * Геометрія малюнка у метрах: список штрихів [Stroke] з плоскими координатами `[x,y,z, x,y,z, …]`.
 */
class ArDrawing(val strokes: List<Stroke>) {

    /** Усього точок у всіх штрихах. */
    val pointCount: Int get() = strokes.sumOf { it.count }

    /**
     * AABB у МЕТРАХ: [minX,minY,minZ,maxX,maxY,maxZ]. Кожна точка розширює межі на півтовщини штриха (width/2).
     * Порожній → усі 0.
     */
    fun bounds(): FloatArray {
        // Start inverted (min at +MAX, max at -MAX) so the first point sets both bounds.
        val b = floatArrayOf(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
            -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)
        for (s in strokes) {
            val half = s.width / 2f
            var i = 0
            while (i < s.pts.size) {
                for (k in 0 until 3) {
                    val v = s.pts[i + k]
                    b[k] = minOf(b[k], v - half)
                    b[3 + k] = maxOf(b[3 + k], v + half)
                }
                i += 3
            }
        }
        // With no points, min stays above max; return zeros instead of the sentinels.
        if (b[0] > b[3]) return FloatArray(6)            // порожньо → усі 0
        return b
    }

    /**
     * Копія малюнка зі штрихами, спрощеними RDP ([DrawMath.simplify]) з допуском [eps];
     * штрихи без точок відкидаються.
     */
    fun simplified(eps: Float = 0.003f): ArDrawing =
        ArDrawing(strokes.map { Stroke(it.color, it.width, DrawMath.simplify(it.pts, eps), it.brush) }.filter { it.count >= 1 })

    /**
     * JSON: `{"v":1,"s":[{"c":"#rrggbb","w":<ширина×1000, 1..120>,"p":[…],"b":<Brush.id>},…]}`.
     * Координати — метри × 1000, округлені до цілих. `b` пишеться лише для кисті, відмінної від [Brush.NEON].
     */
    @Throws(JSONException::class)
    fun toGeometry(): JSONObject {
        val arr = JSONArray()
        for (s in strokes) {
            val coords = JSONArray()
            // Millimetre precision, e.g. 0.1234 m is written as 123.
            for (v in s.pts) coords.put((v * 1000f).roundToInt())
            // Width is stored in millimetres and clamped, e.g. 0.005 m gives 5 and 0.2 m gives
            // 120.
            val o = JSONObject().put("c", colorToHex(s.color)).put("w", (s.width * 1000f).roundToInt().coerceIn(1, 120)).put("p", coords)
            if (s.brush != Brush.NEON) o.put("b", s.brush.id)   // дефолт — без поля
            arr.put(o)
        }
        return JSONObject().put("v", 1).put("s", arr)
    }

    companion object {
        /** Колір → `#rrggbb` (альфа відкидається); 0 → "rainbow". */
        fun colorToHex(c: Int): String =
            if (c == 0) "rainbow"
            else "#%06x".format(c and 0xFFFFFF)

        /** `#rrggbb` → непрозорий колір; "rainbow" → 0; нерозпізнане → -1. */
        fun hexToColor(s: String): Int {
            if (s == "rainbow") return 0
            // Text that does not parse as hex gives 0xFFFFFFFF as Int, i.e. -1.
            val n = s.removePrefix("#").toLongOrNull(16) ?: return 0xFFFFFFFF.toInt()
            // Alpha is forced opaque, so "#000000" gives 0xFF000000 and never collides with the 0
            // used for "rainbow"; e.g. "#ff8800" gives 0xFFFF8800.
            return ((0xFF000000L or (n and 0xFFFFFFL)).toInt())
        }

        /** Зворотно з JSON формату [toGeometry]; null, якщо немає жодного штриха. */
        fun fromGeometry(o: JSONObject?): ArDrawing? {
            val strokes = o?.optJSONArray("s") ?: return null
            val out = ArrayList<Stroke>()
            for (i in 0 until strokes.length()) {
                val s = strokes.optJSONObject(i) ?: continue
                val flat = s.optJSONArray("p") ?: continue
                // A stroke with less than one full x,y,z point is skipped.
                val n = flat.length() / 3 * 3; if (n < 3) continue
                val pts = FloatArray(n) { flat.optInt(it) / 1000f }
                // Беремо кількість координат, кратну 3; зайвий хвіст ігнорується.
                out.add(Stroke(hexToColor(s.optString("c")), s.optInt("w", 10).coerceIn(1, 120) / 1000f, pts, Brush.of(s.optString("b"))))
            }
            // Return null rather than an empty drawing when every stroke was skipped.
            return if (out.isEmpty()) null else ArDrawing(out)
        }
    }
}
