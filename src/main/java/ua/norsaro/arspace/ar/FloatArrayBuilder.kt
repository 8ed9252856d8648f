/*
 * Appends floats into a growing array, and toArray copies only the first size values.
 */
package ua.norsaro.arspace.ar

import kotlin.math.max

/** Масив float, що росте при додаванні. */
class FloatArrayBuilder(capacity: Int = 1024) {
    private var buffer = FloatArray(capacity)
    var size = 0
        private set

    fun add(vararg v: Float) {
        // Grows to the larger of double the capacity and the exact need: 4 full slots plus 6
        // values gives 10.
        if (size + v.size > buffer.size) buffer = buffer.copyOf(max(buffer.size * 2, size + v.size))
        for (x in v) buffer[size++] = x
    }

    fun toArray(): FloatArray = buffer.copyOf(size)
}
