/*
 * Immutable record pairing a post id with a distance, a bearing and a shown flag.
 */
package ua.norsaro.arspace.ar

data class NearPost(val id: String, val distanceM: Double, val bearingDeg: Double, val shown: Boolean)
