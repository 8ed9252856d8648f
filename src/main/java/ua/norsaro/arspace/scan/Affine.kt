package ua.norsaro.arspace.scan

import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import kotlin.math.abs

/**
 * Афінне 2D-відображення між системами координат кадру:
 * x' = a·x + b·y + c, y' = d·x + e·y + f.
 */
class Affine(
    private val a: Float, private val b: Float, private val c: Float,
    private val d: Float, private val e: Float, private val f: Float,
) {
    fun x(u: Float, v: Float): Float = a * u + b * v + c
    fun y(u: Float, v: Float): Float = d * u + e * v + f

    companion object {
        /**
         * Будує відображення з [src] у [dst] за трьома точками (0,0), (w,0), (0,h), які переводить
         * ARCore. Null, поки кадр не дає скінченного невиродженого результату.
         */
        fun from(frame: Frame, src: Coordinates2d, dst: Coordinates2d, w: Number, h: Number): Affine? {
            val wf = w.toFloat(); val hf = h.toFloat()
            val out = FloatArray(6)
            try {
                frame.transformCoordinates2d(src, floatArrayOf(0f, 0f, wf, 0f, 0f, hf), dst, out)
            } catch (e: Exception) {
                return null
            }
            if (out.any { !it.isFinite() }) return null
            val m = Affine(
                (out[2] - out[0]) / wf, (out[4] - out[0]) / hf, out[0],
                (out[3] - out[1]) / wf, (out[5] - out[1]) / hf, out[1],
            )
            return if (abs(m.a * m.e - m.b * m.d) < 1e-12f) null else m
        }

        /**
         * Портретний екран над альбомним кадром камери (сенсор повернутий на 90°), кадр заповнює
         * екран з обрізанням країв: view-пікселі → пікселі зображення [imgW]×[imgH].
         */
        fun portraitFallback(viewW: Int, viewH: Int, imgW: Int, imgH: Int): Affine {
            val s = maxOf(viewW.toFloat() / imgH, viewH.toFloat() / imgW)
            return Affine(
                0f, 1f / s, imgW / 2f - viewH / (2f * s),
                -1f / s, 0f, imgH / 2f + viewW / (2f * s),
            )
        }
    }
}
