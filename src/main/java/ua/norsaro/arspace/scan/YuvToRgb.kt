package ua.norsaro.arspace.scan

/** YUV (BT.601, повний діапазон) → непрозорий ARGB. */
fun yuvToRgb(y: Int, u: Int, v: Int): Int {
    val cb = u - 128; val cr = v - 128
    val r = (y + 1.402f * cr).toInt().coerceIn(0, 255)
    val g = (y - 0.344136f * cb - 0.714136f * cr).toInt().coerceIn(0, 255)
    val b = (y + 1.772f * cb).toInt().coerceIn(0, 255)
    return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
}
