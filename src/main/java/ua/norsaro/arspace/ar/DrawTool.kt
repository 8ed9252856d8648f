/*
 * Four drawing modes, each with a Ukrainian title string.
 */
package ua.norsaro.arspace.ar

/** Інструменти малювання. */
enum class DrawTool(val title: String) {
    AIR("У повітрі"),
    SURFACE("Графіті"),
    TEXT("Текст"),
    STICKER("Стікер"),
}
