/*
 * Lists the VR room surroundings, each with a display title and an emoji; a theme's position in
 * the list decides whether it has objects.
 */
package ua.norsaro.arspace.ar.gl

/** Оточення VR-кімнати. Перші 3 — без об'єктів, решта — з об'єктами. */
enum class VrTheme(val title: String, val emoji: String) {
    MEADOW("Луг", "🌿"),
    SPACE("Космос", "🌌"),
    SUNSET("Захід сонця", "🌅"),
    ASTEROIDS("Астероїдне поле", "☄️"),
    ALIEN("Чужа планета", "👽"),
    UNDERWATER("Під водою", "🐠"),
    NEON("Неонове місто", "🌆"),
    WINTER("Зимові Карпати", "🏔");

    /**
     * This depends on declaration order, so moving a constant across ASTEROIDS changes its result.
     */
    val hasObjects: Boolean get() = ordinal >= ASTEROIDS.ordinal
}
