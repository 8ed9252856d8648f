/*
 * Lists the fixed demo locations. Each one pairs a display title with a constant LatLon point, and
 * the declaration order sets each constant's ordinal and its position in entries.
 */
package ua.norsaro.arspace.data

/** Готові точки демо-міст. */
enum class DemoCity(val title: String, val point: LatLon) {
    LVIV("Львів — площа Ринок", LatLon(49.8417, 24.0312)),
    KYIV("Київ — Софійська площа", LatLon(50.4531, 30.5146)),
    PARIS("Париж — Нотр-Дам", LatLon(48.8530, 2.3499)),
    ROME("Рим — Колізей", LatLon(41.8902, 12.4922)),
    NEW_YORK("Нью-Йорк — Таймс-сквер", LatLon(40.7580, -73.9855)),
    TOKYO("Токіо — Асакуса", LatLon(35.7148, 139.7967)),
}
