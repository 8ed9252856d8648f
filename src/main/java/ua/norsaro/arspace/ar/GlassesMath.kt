package ua.norsaro.arspace.ar

import kotlin.math.atan
import kotlin.math.tan

/**
 * Pure math behind the glasses mode — no GL, no Android, so it can be unit-tested.
 */
internal object GlassesMath {

    /**
     * Advance an optional index through `0..count-1` by [dir] steps, wrapping around; `null` is the leading "off"
     * cell. Returns null when [count] is not positive.
     */
    fun nextWorld(current: Int?, count: Int, dir: Int): Int? {
        if (count <= 0) return null
        val cells = count + 1                        // +1 = the "off" cell in front
        // mod keeps the result non-negative for a negative dir. Example: count 3, current null,
        // dir −1 gives (−1).mod(4) = 3, which is index 2.
        val pos = ((current ?: -1) + 1 + dir).mod(cells)
        return if (pos == 0) null else pos - 1
    }

    /** Step to the next effect index and wrap back to none after the last one. */
    fun nextEffect(current: Int?, count: Int): Int? {
        if (count <= 0) return null
        val next = (current ?: -1) + 1
        return next.takeIf { it < count }           // past the last effect ⇒ off again
    }

    /** Vertical FOV (deg) for a horizontal [fovXDeg] and panel [aspect]=width/height (rectilinear camera). */
    fun fovYDeg(fovXDeg: Float, aspect: Float): Float {
        val tanX = tan(Math.toRadians(fovXDeg.toDouble()) / 2)
        // The clamp avoids dividing by zero. Example: 90° wide at aspect 16/9 gives about 58.7°
        // vertical.
        return Math.toDegrees(2 * atan(tanX / aspect.coerceAtLeast(0.01f))).toFloat()
    }

    /** Vertical scale of the camera background on the glasses: the glasses aspect over the phone aspect. */
    fun cameraScaleY(glassesAspect: Float, phoneAspect: Float): Float =
        glassesAspect / phoneAspect.coerceAtLeast(0.01f)

}
