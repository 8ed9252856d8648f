package ua.norsaro.arspace.ar

import java.util.concurrent.ConcurrentHashMap

object ObjectLibrary {

    val categories = listOf(
        "Живі істоти", "Україна", "Символи", "Природа", "Космос",
        "Архітектура", "Фігури", "Свято", "Транспорт", "Їжа",
    )

    val items: List<LibItem> by lazy { buildList() }
    fun get(id: String): LibItem? = items.firstOrNull { it.id == id }

    private val cache = ConcurrentHashMap<String, HoloModel>()

    /**
     * Lookups that find no item return null and are not cached, so unknown ids repeat the linear
     * search each call.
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

    private fun rainbow(t: Float): Int {
        val (r, g, b) = DrawMath.hsv(t)
        return (0xFF shl 24) or
                ((r * 255).toInt() shl 16) or
                ((g * 255).toInt() shl 8) or
                (b * 255).toInt()
    }

    /**
     * Constant colour that ignores t; toInt keeps the low 32 bits of the ARGB long.
     */
    private fun one(c: Long): (Float) -> Int = { c.toInt() }

    private fun stickerOutline(s: Sticker, size: Float): FloatArray {
        // shift so the polygon sits on y>=0, scale by size
        val poly = s.shape().first()
        // Odd indices hold y values. An empty polygon throws here.
        val minY = (1 until poly.size step 2).minOf { poly[it] }
        return FloatArray(poly.size) { i ->
            val v = if (i % 2 == 0) poly[i] else poly[i] - minY
            v * size
        }
    }

}
