/*
 * Filter options over PoiCategory, with ALL admitting every category.
 */
package ua.norsaro.arspace.data

enum class PoiFilter(val title: String) {
    ALL("Всі"),
    LANDMARK("Пам'ятки"),
    EVENT("Події"),
    SERVICE("Послуги");

    /**
     * Each filter other than ALL accepts only its same-named category.
     */
    fun accepts(c: PoiCategory) = when (this) {
        ALL -> true
        LANDMARK -> c == PoiCategory.LANDMARK
        EVENT -> c == PoiCategory.EVENT
        SERVICE -> c == PoiCategory.SERVICE
    }
}
