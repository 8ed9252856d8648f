package ua.norsaro.arspace.ar

import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

/**
 * Облако точек — преобразуемое в плоский [FloatArray] для GPU
 * и в JSON-геометрию.
 *
 * Формат GPU: [count * 6] floats: x y z r g b (0..1). `pointSize` — общий для всех точек.
 * Формат геометрии: p — round(x * 1000), c — 24-bit RGB, s — размер в мм.
 */
class CloudData(
  val pts: FloatArray,
  val colors: IntArray,        // 24-bit RGB
  val pointSize: Float,
  /** Происхождение облака, по умолчанию "scan". */
  val src: String = "scan",
  /** Анимация ([Anim.NONE] = статичное облако). */
  val anim: Anim = Anim.NONE,
) {
  /**
   * The count comes from colors, and pts must hold count*3 floats.
   */
  val count: Int get() = colors.size

  /** JSON-геометрия облака: p, c, s, плюс scale, yaw и src; anim — только если не [Anim.NONE]. */
  fun toGeometry(scale: Float = 1f, yawDeg: Float = 0f): JSONObject {
    val px = JSONArray()
    // Positions are stored as rounded thousandths, so 0.1234 becomes 123.
    for (v in pts) px.put((v * 1000f).roundToInt())
    val ca = JSONArray()
    // Any bits above 24-bit RGB are dropped.
    for (c in colors) ca.put(c and 0xFFFFFF)
    val g = JSONObject()
      .put("v", 1)
      .put("p", px)
      .put("c", ca)
      .put("s", (pointSize * 1000f).roundToInt().coerceIn(1, 60))
      .put("scale", scale.toDouble())
      .put("yaw", yawDeg.toDouble())
      .put("src", src)
    if (anim != Anim.NONE) g.put("anim", anim.name.lowercase())
    return g
  }

  /** Для GPU-buffer (positions xyz, colors rgb всё float). */
  fun toGpu(): FloatArray {
    val out = FloatArray(count * 6)
    for (i in 0 until count) {
      out[i * 6 + 0] = pts[i * 3 + 0]
      out[i * 6 + 1] = pts[i * 3 + 1]
      out[i * 6 + 2] = pts[i * 3 + 2]
      val c = colors[i]
      out[i * 6 + 3] = ((c shr 16) and 0xFF) / 255f
      out[i * 6 + 4] = ((c shr  8) and 0xFF) / 255f
      out[i * 6 + 5] = ( c         and 0xFF) / 255f
    }
    return out
  }

  companion object {
    /** Лимит числа точек по умолчанию для [fromGpu]. */
    const val MAX_POINTS = 8000

    fun fromGeometry(o: JSONObject?): CloudData? {
      if (o == null) return null
      val p = o.optJSONArray("p") ?: return null
      val c = o.optJSONArray("c") ?: return null
      // Extra entries in the longer array are ignored.
      val n = minOf(p.length() / 3, c.length())
      // Clouds with fewer than 10 points are rejected as null.
      if (n < 10) return null
      val pts = FloatArray(n * 3)
      // optInt yields 0 for missing or non-numeric entries.
      for (i in 0 until n * 3) pts[i] = p.optInt(i) / 1000f
      val cols = IntArray(n) { c.optInt(it) }
      // If s is missing, the default of 8 gives a point size of 0.008.
      val size = (o.optInt("s", 8).coerceIn(1, 60)) / 1000f
      val src = o.optString("src", "scan")
      val anim = aliveAnim(o.optString("anim", ""))
      return CloudData(pts, cols, size, src, anim)
    }

    /** Сборка CloudData из GPU-буфера. Прореживает до [max] точек с шагом. */
    fun fromGpu(
      data: FloatArray,
      count: Int,
      max: Int = MAX_POINTS,
      pointSize: Float,
      src: String,
      anim: Anim = Anim.NONE,
    ): CloudData {
      // step is ceil(count/max). For 20000 points and max 8000, step is 3, which keeps 6667
      // points.
      val step = maxOf(1, (count + max - 1) / max)
      val n = (count + step - 1) / step
      var pts = FloatArray(n * 3)
      var colors = IntArray(n)
      var k = 0
      var i = 0
      // data must hold count*6 floats.
      while (i < count && k < n) {
        val base = i * 6
        pts[k * 3 + 0] = data[base + 0]
        pts[k * 3 + 1] = data[base + 1]
        pts[k * 3 + 2] = data[base + 2]
        // Clamping keeps an out-of-range channel from spilling into its neighbours.
        val r = (data[base + 3].coerceIn(0f, 1f) * 255).roundToInt()
        val g = (data[base + 4].coerceIn(0f, 1f) * 255).roundToInt()
        val b = (data[base + 5].coerceIn(0f, 1f) * 255).roundToInt()
        colors[k] = (r shl 16) or (g shl 8) or b
        k++; i += step
      }
      if (k != n) { pts = pts.copyOf(k * 3); colors = colors.copyOf(k) }
      return CloudData(pts, colors, pointSize, src, anim)
    }
  }
}
