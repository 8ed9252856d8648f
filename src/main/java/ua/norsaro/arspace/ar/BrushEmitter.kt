/*
 * Turns a stream of stroke points into evenly spaced brush samples. add resamples each incoming
 * segment at a fixed spacing chosen per brush and carries leftover distance across calls. emit
 * colours each sample, applies dash gaps or spray scatter, then passes it to out. State persists
 * across add calls, so one instance serves one continuous stroke.
 */
package ua.norsaro.arspace.ar

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/** «Эмиттер кисти»: из идущих точек движения выдаёт по типу
 *  [brush] точки с позицией и цветом в [out]. */
class BrushEmitter(
  private val brush: Brush,
  private val width: Float,
  color: Int,
  private val out: (x: Float, y: Float, z: Float, r: Float, g: Float, b: Float) -> Unit,
) {
  /**
   * A colour of 0 means no fixed colour, and emit then colours samples by stroke length.
   */
  private val base = if (color == 0) null else DrawMath.rgb(color)
  private val step = when (brush) {
    Brush.DOTS -> max(width * 2.2f, 0.004f)
    Brush.SPRAY -> max(width * 0.5f, 0.002f)
    else -> max(width * 0.33f, 0.0015f)
  }
  private var lx = 0f; private var ly = 0f; private var lz = 0f
  private var has = false
  private var carry = 0f
  var length = 0f
    private set
  private var n = 0

  fun add(x: Float, y: Float, z: Float) {
    if (!has) {
      has = true; lx = x; ly = y; lz = z; emit(x, y, z); return
    }
    val dx = x - lx; val dy = y - ly; val dz = z - lz
    val d = sqrt(dx * dx + dy * dy + dz * dz)
    if (d < 1e-5f) return
    // carry is the distance already covered since the last sample: with step 0.01 and carry 0.004,
    // the next sample lands 0.006 into this segment.
    var t = step - carry
    var guard = 0
    while (t <= d && guard++ < 4000) {
      val s = t / d
      length += step
      emit(lx + dx * s, ly + dy * s, lz + dz * s)
      t += step
    }
    carry = d - (t - step)
    lx = x; ly = y; lz = z
  }

  private fun emit(x: Float, y: Float, z: Float) {
    // Dash hides samples while floor(length / period) is odd.
    n++
    if (brush == Brush.DASH && (((length / max(width * 3f, 0.006f)).toInt() and 1) == 1)) return
    val c = base ?: DrawMath.hsv(length * 0.9f)   // радуга
    if (brush == Brush.SPRAY) {
      repeat(3) { k ->
        val h = hash(n * 3 + k)
        val r = width * 1.4f * sqrt(h[0])
        val a = h[1] * (PI * 2).toFloat()
        val p = (h[2] - 0.5f) * PI.toFloat()
        out(x + r * cos(a) * cos(p), y + r * sin(p), z + r * sin(a) * cos(p), c[0], c[1], c[2])
      }
    } else {
      out(x, y, z, c[0], c[1], c[2])
    }
  }

  private fun hash(i: Int): FloatArray {
    // детерминированный «шум» 0..1 по индексу
    var v = i * 374761393 + 0x27D4EB2F
    val o = FloatArray(3)
    for (k in 0..2) {
      v = (v xor (v ushr 13)) * 1274126177
      v = v xor (v ushr 16)
      o[k] = ((v and 0xFFFF) / 65535f)
    }
    return o
  }
}
