/*
 * Fixed point-of-interest categories, each with a Ukrainian display title.
 */
package ua.norsaro.arspace.data

enum class PoiCategory(val title: String) {
    LANDMARK("Пам'ятки"),
    EVENT("Події"),
    SERVICE("Послуги"),
}
