/*
 * Tabs of the social section, each holding the Ukrainian title it displays.
 */
package ua.norsaro.arspace.ui

internal enum class SocialTab(val title: String) {
    FRIENDS("Друзі"),
    COMMUNITY("Спільнота"),
    MARKS("Мітки")
}
