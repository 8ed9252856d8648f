/*
 * A closed set of screen destinations: each one is a singleton except Poi, which carries a string
 * id.
 */
package ua.norsaro.arspace.ui

sealed interface Screen {
    data object Home : Screen
    data object Map : Screen
    data object Ar : Screen
    data object Collection : Screen
    data object Friends : Screen
    data object Settings : Screen
    data object AddContent : Screen
    data object Onboarding : Screen
    data class Poi(val id: String) : Screen
}
