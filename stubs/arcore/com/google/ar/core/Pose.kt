// Stand-in for ARCore's com.google.ar.core.Pose (ARCore is not served by any registry here):
// a rigid transform, translation plus unit quaternion (x, y, z, w), with real math.
package com.google.ar.core

class Pose(translation: FloatArray, rotation: FloatArray) {
    private val t = translation.copyOf(3)
    private val q = rotation.copyOf(4)

    fun tx(): Float = t[0]
    fun ty(): Float = t[1]
    fun tz(): Float = t[2]

    /** Unit axes of this pose's local frame, in world coordinates. */
    val xAxis: FloatArray get() = rotate(1f, 0f, 0f)
    val yAxis: FloatArray get() = rotate(0f, 1f, 0f)
    val zAxis: FloatArray get() = rotate(0f, 0f, 1f)

    fun inverse(): Pose {
        val c = floatArrayOf(-q[0], -q[1], -q[2], q[3])
        val r = Pose(FloatArray(3), c).rotate(t[0], t[1], t[2])
        return Pose(floatArrayOf(-r[0], -r[1], -r[2]), c)
    }

    /** This pose applied after [rhs]: points of rhs's frame go to this pose's parent frame. */
    fun compose(rhs: Pose): Pose {
        val p = transformPoint(rhs.t)
        val (ax, ay, az, aw) = q
        val (bx, by, bz, bw) = rhs.q
        return Pose(p, floatArrayOf(
            aw * bx + ax * bw + ay * bz - az * by,
            aw * by - ax * bz + ay * bw + az * bx,
            aw * bz + ax * by - ay * bx + az * bw,
            aw * bw - ax * bx - ay * by - az * bz,
        ))
    }

    fun transformPoint(point: FloatArray): FloatArray {
        val r = rotate(point[0], point[1], point[2])
        return floatArrayOf(r[0] + t[0], r[1] + t[1], r[2] + t[2])
    }

    /** Column-major 4x4 matrix, as android.opengl.Matrix expects. */
    fun toMatrix(dest: FloatArray, offset: Int) {
        val x = rotate(1f, 0f, 0f); val y = rotate(0f, 1f, 0f); val z = rotate(0f, 0f, 1f)
        for (i in 0 until 3) {
            dest[offset + i] = x[i]; dest[offset + 4 + i] = y[i]
            dest[offset + 8 + i] = z[i]; dest[offset + 12 + i] = t[i]
        }
        dest[offset + 3] = 0f; dest[offset + 7] = 0f; dest[offset + 11] = 0f; dest[offset + 15] = 1f
    }

    internal fun withTranslation(x: Float, y: Float, z: Float) = Pose(floatArrayOf(x, y, z), q)

    private fun rotate(vx: Float, vy: Float, vz: Float): FloatArray {
        val (x, y, z, w) = q
        // v' = v + 2w(u×v) + 2u×(u×v), u = (x, y, z)
        val cx = y * vz - z * vy; val cy = z * vx - x * vz; val cz = x * vy - y * vx
        val ddx = y * cz - z * cy; val ddy = z * cx - x * cz; val ddz = x * cy - y * cx
        return floatArrayOf(vx + 2f * (w * cx + ddx), vy + 2f * (w * cy + ddy), vz + 2f * (w * cz + ddz))
    }

    override fun toString() = "t:[${t[0]}, ${t[1]}, ${t[2]}], q:[${q[0]}, ${q[1]}, ${q[2]}, ${q[3]}]"

    companion object {
        @JvmStatic
        fun makeTranslation(tx: Float, ty: Float, tz: Float): Pose =
            Pose(floatArrayOf(tx, ty, tz), floatArrayOf(0f, 0f, 0f, 1f))
    }
}
