/*
 * Looks up depth around a normalized image point in a row-major grid of millimetre values and
 * returns metres, or null.
 */
package ua.norsaro.arspace.ar

internal class DepthSampler(val mm: ShortArray, val w: Int, val h: Int) {

  /** Самая дальняя ненулевая глубина в окне 3×3, в метрах. */
  fun farthestAround(u: Float, v: Float): Float? = around(u, v, far = true)

  /** Самая ближняя ненулевая глубина в окне 5×5, в метрах. */
  fun nearestAround(u: Float, v: Float): Float? = around(u, v, far = false)

  private fun around(u: Float, v: Float, far: Boolean): Float? {
    if (u !in 0f..1f || v !in 0f..1f) return null
    // u = 1 gives w, which is clamped to the last column.
    val cx = (u * w).toInt().coerceIn(0, w - 1)
    val cy = (v * h).toInt().coerceIn(0, h - 1)
    val r = if (far) 1 else 2
    var best = if (far) 0 else Int.MAX_VALUE
    for (dy in -r..r) for (dx in -r..r) {
      val x = cx + dx; val y = cy + dy
      if (x !in 0 until w || y !in 0 until h) continue
      // Values are read as unsigned 16-bit; 0 means no depth and is skipped.
      val d = mm[y * w + x].toInt() and 0xFFFF
      if (d == 0) continue
      if (far && d > best) best = d
      if (!far && d < best) best = d
    }
    // An untouched sentinel means no valid sample was found; for example, 1500 mm returns 1.5f.
    return when (best) { 0, Int.MAX_VALUE -> null; else -> best * 0.001f }
  }
}
