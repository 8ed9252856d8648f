/*
 * Holds a loading flag plus an optional error message and area name.
 */
package ua.norsaro.arspace.data

data class PlacesStatus(
    val loading: Boolean = false,
    val error: String? = null,
    val areaName: String? = null,
)
