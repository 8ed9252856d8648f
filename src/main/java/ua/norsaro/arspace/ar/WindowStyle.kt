/*
 * Lists window styles, each with an id stored in geometry and a display title; of returns GLASS
 * for a null or unknown id.
 */
package ua.norsaro.arspace.ar

/**
 * Стилі вікон. id зберігається у geometry.
 */
enum class WindowStyle(val id: String, val title: String) {
    GLASS("glass", "Скло"),
    NEON("neon", "Неон"),
    NOTE("note", "Стікер"),
    BUBBLE("bubble", "Бульбашка"),
    SIGN("sign", "Табличка"),
    TERMINAL("terminal", "Термінал"),
    HOLO("holo", "Голограма"),
    POSTER("poster", "Афіша"),
    ;

    companion object {
        fun of(id: String?) = entries.firstOrNull { it.id == id } ?: GLASS
    }
}
