package ua.norsaro.arspace.ar

/** Name and pixel size of a connected glasses display. */
data class GlassesDisplay(val name: String, val width: Int, val height: Int)
