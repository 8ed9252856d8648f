package ua.norsaro.arspace.ar

/** Where a surprise's spawns land. */
enum class SurpriseWhere(val title: String) {
    /**
     * Constant names are stored by SurpriseOptions.toJson; renaming one makes saved options load
     * as FRONT.
     */
    FRONT("Перед вами"),
    AROUND("Довкола"),
    AIR("У повітрі"),
}
