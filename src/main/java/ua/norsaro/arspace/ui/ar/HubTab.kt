/*
 * Each tab's title includes its emoji, and the tabs keep their declared order.
 */
package ua.norsaro.arspace.ui.ar

/** Вкладки панелі хабу. */
internal enum class HubTab(val title: String) {
    WORLDS("🌍 Світи"), EFFECTS("✨ Ефекти"), OBJECTS("🇺🇦 Об'єкти"), SAFETY("🛡 Безпека"), GLASSES("🥽 Окуляри"), FRIENDS("👥 Друзі")
}
