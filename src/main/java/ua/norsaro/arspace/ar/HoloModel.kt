package ua.norsaro.arspace.ar

import kotlin.math.sqrt

/**
 * Геометрія голограми як масиви float. Вершина в [points] займає 6 float, перші три — x,y,z.
 * [lines] — дані ребер каркаса. Межі та радіус (у площині XZ) обчислюються при створенні.
 */
class HoloModel(val points: FloatArray, val lines: FloatArray) {
    val minX: Float; val maxX: Float; val maxY: Float; val minZ: Float; val maxZ: Float; val radius: Float
    init {
        // maxY starts at 0, so it is never negative; with no points, minX and minZ stay at
        // Float.MAX_VALUE and radius is 0.
        var x0 = Float.MAX_VALUE; var x1 = -Float.MAX_VALUE; var y1 = 0f; var z0 = Float.MAX_VALUE; var z1 = -Float.MAX_VALUE; var r = 0f
        var i = 0
        // Only the first three floats of each 6-float vertex are read.
        while (i < points.size) {
            val x = points[i]; val y = points[i + 1]; val z = points[i + 2]
            if (x < x0) x0 = x; if (x > x1) x1 = x; if (y > y1) y1 = y; if (z < z0) z0 = z; if (z > z1) z1 = z
            // Compare squared distances and take one sqrt at the end, e.g. x=3, z=4 gives radius
            // 5.
            r = maxOf(r, x * x + z * z); i += 6
        }
        minX = x0; maxX = x1; maxY = y1; minZ = z0; maxZ = z1; radius = sqrt(r)
    }
}
