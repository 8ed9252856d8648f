/*
 * Pairs each display title with a float k, ranging from 0.6 to 1.6.
 */
package ua.norsaro.arspace.ar

enum class SurpriseSize(val title: String, val k: Float) {
    SMALL("Менші", 0.6f),
    NORMAL("Звичайні", 1.0f),
    BIG("Більші", 1.6f),
}
