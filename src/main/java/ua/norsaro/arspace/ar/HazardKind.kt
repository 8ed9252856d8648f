/*
 * Hazard categories, each paired with a fixed human-readable title string.
 */
package ua.norsaro.arspace.ar

enum class HazardKind(val title: String) {
    OBJECT("Перешкода"),
    WALL("Стіна"),
    FURNITURE("Меблі"),
    BOUNDARY("Межа зони"),
}
