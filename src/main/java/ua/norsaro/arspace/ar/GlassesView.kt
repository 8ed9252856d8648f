package ua.norsaro.arspace.ar

/** What the glasses show behind the AR content. */
enum class GlassesView(val title: String) {
    /**
     * Declaration order fixes ordinal and entries order.
     */
    SEE_THROUGH("Прозорі окуляри"),
    CAMERA("Камера телефона"),
}
