/*
 * Immutable value holding lat and lon, a title, an icon that defaults to an emoji, and an optional
 * post id.
 */
package ua.norsaro.arspace.ar

data class NavTarget(val lat: Double, val lon: Double, val title: String, val icon: String = "📍", val postId: String? = null)
