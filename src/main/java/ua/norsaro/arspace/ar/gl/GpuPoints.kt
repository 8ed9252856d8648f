package ua.norsaro.arspace.ar.gl

/**
 * Batched world-space colored points (x,y,z,r,g,b per vertex). Growable; changes
 * mark it dirty for a VBO re-upload.
 */
class GpuPoints(initialCapacity: Int = 1024) {
    /** Vertex array: x,y,z,r,g,b floats per point. */
    var data = FloatArray(initialCapacity * 6)
        private set
    var count = 0
        private set

    // GL-side state.
    internal var vbo = 0
    internal var gen = -1          // GL context generation VBO was created against
    internal var gpuCapacity = 0
    internal var uploaded = 0
    internal var dirty = true      // full re-upload needed

    /**
     * Keeps the allocated array; only the logical size resets.
     */
    fun clear() { count = 0; uploaded = 0; dirty = true }
    /**
     * Stores arr itself, not a copy; floats past a multiple of 6 are ignored.
     */
    fun setAll(arr: FloatArray) { data = arr; count = arr.size / 6; dirty = true; uploaded = 0 }

    fun add(x: Float, y: Float, z: Float, r: Float, g: Float, b: Float) {
        // Doubles the array; e.g. 1024 points (6144 floats) grow to 12288 floats. The max() covers
        // an initial capacity of 0.
        if ((count + 1) * 6 > data.size) data = data.copyOf(maxOf(data.size * 2, (count + 1) * 6))
        val o = count * 6
        data[o] = x; data[o + 1] = y; data[o + 2] = z
        data[o + 3] = r; data[o + 4] = g; data[o + 5] = b
        count++
    }
    companion object { const val STRIDE = 6 }
}
