/*
 * Turns PCM audio into a set of band levels from 0 to 1: feed mixes each frame to mono and pushes
 * it into a 1024-sample ring, each full ring runs analyze, which windows the samples, runs fft and
 * folds the magnitudes into log-spaced bands, and levels returns the latest result. Call configure
 * before feed whenever the format differs from stereo 16-bit, because the frame size is taken from
 * it. Results are swapped in through a volatile field, so a reader on another thread sees one
 * whole array.
 */
package ua.norsaro.arspace.ar

import androidx.media3.common.C
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Realtime FFT spectrum analyzer. PCM buffers fed here are mixed to mono, a Hann window is
 * applied, a radix-2 FFT is run on each full chunk, and magnitudes are mapped into [bands]
 * log-spaced bars with dB scaling.
 */
class SpectrumAnalyzer(private val bands: Int) {
    // Power of 2 so the iterative radix-2 FFT below stays valid.
    private val n = 1024
    private val re = FloatArray(n); private val im = FloatArray(n)
    private val window = FloatArray(n) { (0.5 - 0.5 * cos(2 * PI * it / (n - 1))).toFloat() }
    private val ring = FloatArray(n); private var pos = 0
    private var channels = 2; private var encoding = C.ENCODING_PCM_16BIT
    private val smooth = FloatArray(bands)
    @Volatile private var out = FloatArray(bands)

    fun configure(channelCount: Int, enc: Int) { channels = max(1, channelCount); encoding = enc }

    fun feed(buffer: ByteBuffer) {
        // duplicate leaves the caller's buffer position as it was, and samples are read as
        // little-endian whatever the platform order is.
        val b = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        when (encoding) {
            C.ENCODING_PCM_16BIT -> while (b.remaining() >= channels * 2) {
                // A 16-bit sample scales to roughly -1..1, and any partial frame left at the end
                // is not read.
                var s = 0f; repeat(channels) { s += b.short / 32768f }; push(s / channels)
            }
            C.ENCODING_PCM_FLOAT -> while (b.remaining() >= channels * 4) {
                var s = 0f; repeat(channels) { s += b.float }; push(s / channels)
            }
            else -> {}
        }
    }

    private fun push(v: Float) {
        // Analysis runs once for every 1024 samples, so chunks do not overlap.
        ring[pos] = v; pos = (pos + 1) % n
        if (pos == 0) analyze()
    }

    private fun analyze() {
        for (i in 0 until n) { re[i] = ring[i] * window[i]; im[i] = 0f }
        fft(re, im)
        val half = n / 2
        val next = FloatArray(bands)
        for (k in 0 until bands) {
            // Band edges grow geometrically from bin 2 up to half: with 1024 samples, band k
            // starts near 2·256^(k/bands), and lo is never below bin 1, so DC is skipped.
            val lo = max(1, ((half / 2.0).pow(k.toDouble() / bands) * 2.0).toInt())
            val hi = min(half, max(lo + 1, ((half / 2.0).pow((k + 1.0) / bands) * 2.0).toInt()))
            var e = 0f
            for (i in lo until hi) e = max(e, sqrt(re[i] * re[i] + im[i] * im[i]))
            // The peak magnitude is floored at 1e-4, so silence gives -80 dB instead of negative
            // infinity.
            val db = 20f * ln(max(e, 1e-4f)) / ln(10f)
            // -10 dB maps to 0 and 40 dB maps to 1, so 15 dB gives 0.5.
            val v = ((db + 10f) / 50f).coerceIn(0f, 1f)
            // Rises take effect at once, while falls decay: a bar at 1 that gets a new 0 drops to
            // 0.82.
            smooth[k] = if (v > smooth[k]) v else smooth[k] * 0.82f + v * 0.18f
            next[k] = smooth[k]
        }
        out = next
    }

    fun levels(): FloatArray = out

    /** In-place iterative radix-2 Cooley–Tukey FFT. */
    private fun fft(x: FloatArray, y: FloatArray) {
        val m = x.size
        var j = 0
        for (i in 1 until m) {
            var bit = m shr 1
            // This bit-reversed counter carries from the top bit downward, and each pair is
            // swapped only once, when i < j.
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) { var t = x[i]; x[i] = x[j]; x[j] = t; t = y[i]; y[i] = y[j]; y[j] = t }
        }
        var len = 2
        while (len <= m) {
            // The negative angle gives the forward transform, and the twiddle factor is advanced
            // by complex multiplication rather than a cos and sin for every butterfly.
            val ang = -2 * PI / len
            val wr = cos(ang).toFloat(); val wi = sin(ang).toFloat()
            var i = 0
            while (i < m) {
                var cr = 1f; var ci = 0f
                for (k in 0 until len / 2) {
                    val a = i + k; val b = i + k + len / 2
                    val tr = x[b] * cr - y[b] * ci; val ti = x[b] * ci + y[b] * cr
                    x[b] = x[a] - tr; y[b] = y[a] - ti
                    x[a] += tr; y[a] += ti
                    val ncr = cr * wr - ci * wi; ci = cr * wi + ci * wr; cr = ncr
                }
                i += len
            }
            len = len shl 1
        }
    }
}
