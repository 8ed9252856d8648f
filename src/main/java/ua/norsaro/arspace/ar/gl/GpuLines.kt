package ua.norsaro.arspace.ar.gl

/**
 * A chunk of world-space line vertices (x,y,z per vertex). The GPU-upload state
 * lives on the object.
 */
class GpuLines(val data: FloatArray) {
    internal var vbo = 0
    internal var gen = -1
    /**
     * Trailing floats are dropped; 10 floats give 3 vertices.
     */
    val vertexCount get() = data.size / 3
}
