/*
 * Holds one stroke still being drawn: control points go into ctrl, and the emitter, built from
 * this brush, width and color, writes every vertex it emits straight into gpu.
 */
package ua.norsaro.arspace.ar

import ua.norsaro.arspace.ar.gl.GpuPoints

/** Незавершений штрих: керуючі точки + GPU-відповідник. */
internal class Draft(val color: Int, val width: Float, val brush: Brush) {
    val ctrl = FloatArrayBuilder(96)
    val gpu = GpuPoints(256)
    var has = false
    var lx = 0f
    var ly = 0f
    var lz = 0f
    var rx = 0f
    var ry = 0f
    var rz = 0f
    var sx = 0f
    var sy = 0f
    var sz = 0f
    var sHas = false
    /**
     * The emitter passes six Double values (position then RGB), and each is narrowed to Float for
     * gpu.add.
     */
    val emitter = BrushEmitter(
        brush, width, color,
    ) { x, y, z, r, g, b ->
        gpu.add(
            x.toFloat(),
            y.toFloat(),
            z.toFloat(),
            r.toFloat(),
            g.toFloat(),
            b.toFloat(),
        )
    }
}
