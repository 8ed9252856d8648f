package ua.norsaro.arspace.ar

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
 * Case-insensitive name match that skips NONE, so "spin" gives SPIN, while null, "none" or unknown
 * names give NONE.
 */
fun aliveAnim(name: String?): Anim =
    ALIVE_MODES.firstOrNull { it.first != Anim.NONE && it.first.name.equals(name, true) }?.first ?: Anim.NONE
