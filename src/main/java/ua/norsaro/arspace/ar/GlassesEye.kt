package ua.norsaro.arspace.ar

/** Per-eye render state: x/y scale, height in pixels and whether the eye is see-through. */
internal class GlassesEye(var sx: Float = 1f, var sy: Float = 1f, var heightPx: Int = 1, var seeThrough: Boolean = true)
