package ua.norsaro.arspace.scan

/**
 * Хеш-таблиця Long → Int без упаковки (відкрита адресація, лінійне зондування).
 * [get] дає -1 для відсутнього ключа; таблиця подвоюється, щойно заповнюється наполовину.
 * [capacity] — степінь двійки.
 */
class LongIntMap(capacity: Int = 1 shl 14) {
    private var keys = LongArray(capacity)
    private var vals = IntArray(capacity)
    private var used = BooleanArray(capacity)
    private var size = 0

    fun get(k: Long): Int {
        val mask = keys.size - 1
        var i = slot(k, mask)
        while (used[i]) {
            if (keys[i] == k) return vals[i]
            i = (i + 1) and mask
        }
        return -1
    }

    fun put(k: Long, v: Int) {
        if ((size + 1) * 2 > keys.size) grow()
        val mask = keys.size - 1
        var i = slot(k, mask)
        while (used[i]) {
            if (keys[i] == k) { vals[i] = v; return }
            i = (i + 1) and mask
        }
        used[i] = true; keys[i] = k; vals[i] = v; size++
    }

    fun clear() { used.fill(false); size = 0 }

    private fun grow() {
        val ok = keys; val ov = vals; val ou = used
        keys = LongArray(ok.size * 2); vals = IntArray(ok.size * 2); used = BooleanArray(ok.size * 2)
        size = 0
        for (i in ok.indices) if (ou[i]) put(ok[i], ov[i])
    }

    private fun slot(k: Long, mask: Int): Int {
        val h = k * -0x61c8864680b583ebL
        return (h xor (h ushr 29)).toInt() and mask
    }
}
