/*
 * Picks one to eight library items: ids starting with holo_ are dropped unless the choice is
 * "Архітектура", then items come from that category, or mostly animated ones for "Мікс", padded
 * with random repeats and shuffled.
 */
package ua.norsaro.arspace.ar

import kotlin.math.min
import kotlin.random.Random

object Surprise {

    fun pick(opts: SurpriseOptions, pool: List<LibItem>,
             rnd: Random = Random.Default): List<LibItem> {
        val count = opts.count.coerceIn(1, 8)
        val noHolo = pool.filter {
            !it.id.startsWith("holo_") || opts.what == "Архітектура"
        }
        if (noHolo.isEmpty()) return emptyList()
        val filtered: List<LibItem> = when (opts.what) {
            "Мікс" -> {
                val animated = noHolo.filter { it.anim != Anim.NONE }.shuffled(rnd)
                val still = noHolo.filter { it.anim == Anim.NONE }.shuffled(rnd)
                buildList {
                    // For count 4, (4 · 2 + 2) / 3 = 3 animated and 1 still item, fewer if a list
                    // runs short.
                    val animCount = min(animated.size, (count * 2 + 2) / 3)
                    addAll(animated.take(animCount))
                    addAll(still.take(count - animCount))
                }
            }
            else -> noHolo.filter { it.category == opts.what }.shuffled(rnd).take(count)
        }
        if (filtered.isEmpty()) return emptyList()
        val picked = ArrayList<LibItem>(count)
        // Slots past filtered.size reuse random entries, so duplicates can occur.
        for (i in 0 until count) {
            picked.add(if (i < filtered.size) filtered[i] else filtered[rnd.nextInt(filtered.size)])
        }
        return picked.shuffled(rnd)
    }
}
