package ua.norsaro.arspace.ar

/** An object projected to a screen-space marker. */
data class ScreenMarker(val id: Long, val kind: ObjKind, val title: String, val subtitle: String,
                        val x: Float, val y: Float, val distance: Float)
