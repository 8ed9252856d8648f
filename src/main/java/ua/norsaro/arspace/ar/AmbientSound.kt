/*
 * Synthesizes an ambient soundtrack on its own daemon thread and streams it as 16-bit stereo PCM
 * to an AudioTrack. start launches loop, and stop clears the shared running flag and briefly waits
 * for the thread to end. Once per chunk, loop reads ctl.ambientTheme and ctl.listenerYaw. Each
 * sample mixes a theme-dependent noise or drone bed with short, randomly timed Voice events, each
 * panned by its azimuth relative to the listener's yaw. A smoothed level multiplies the whole mix,
 * so sound fades in and out as the theme appears or disappears.
 */
package ua.norsaro.arspace.ar

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import ua.norsaro.arspace.ar.gl.VrTheme
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sin
import kotlin.random.Random

/**
 * Процедурні фонові звуки теми [ctl.ambientTheme]: шумовий фон плюс випадкові
 * короткі події з різних напрямків, панорамовані відносно повороту слухача.
 */
class AmbientSound(private val ctl: ArController) {

    companion object {
        /**
         * Output sample rate in Hz; every per-sample time step in loop is 1/RATE seconds.
         */
        private const val RATE = 22050
        /**
         * Frames rendered per write; buf holds twice as many shorts because left and right samples
         * are interleaved.
         */
        private const val CHUNK = 1024
        private const val VOLUME = 0.6f
    }

    /**
     * Set by start and stop on the caller's thread and read by the audio thread, hence volatile;
     * loop checks it only between chunks.
     */
    private @Volatile var running = false
    private var thread: Thread? = null

    fun start() {
        // A second start while running is ignored, so at most one audio thread exists.
        if (running) return
        running = true
        thread = Thread({ loop() }, "ambient").apply { isDaemon = true; start() }
    }

    fun stop() {
        running = false
        // Waits at most 500 ms, because the loop notices the cleared flag only after the current
        // chunk's write or its 150 ms sleep.
        thread?.join(500); thread = null
    }

    // Звукова подія: азимут, час від початку, тривалість, тип і частоти.
    private class Voice(var az: Float, var t: Float, val len: Float,
                        val kind: Int /*0 трель, 1 згасаючий тон, 2 пульсуючий тон*/,
                        val f0: Float, val f1: Float)

    private fun loop() {
        val mp3 = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT)
        /**
         * If the track cannot be built, running is reset so that a later start can try again.
         */
        val track = try {
            // The buffer is the larger of the platform minimum and CHUNK * 8 bytes; at 4 bytes per
            // stereo frame that is 2048 frames, or two chunks.
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                .setBufferSizeInBytes(max(mp3, CHUNK * 8)).build()
        } catch (e: Exception) { running = false; return }

        val buf = ShortArray(CHUNK * 2)
        val voices = ArrayList<Voice>()
        val rnd = Random(System.nanoTime())
        /**
         * Elapsed synthesis time in seconds, kept as Double for the drone sines; t is its Float
         * copy for the slow modulators.
         */
        var phase = 0.0
        /**
         * Two cascaded one-pole low-pass stages over white noise; noiseLp2 is the smoother of the
         * two.
         */
        var noiseLp = 0f
        var noiseLp2 = 0f
        var level = 0f
        /**
         * Countdown in seconds to the next event, so the first event comes about one second after
         * sound starts.
         */
        var nextEvent = 1f
        var playing = false
        try {
            while (running) {
                val theme = ctl.ambientTheme
                // The track is paused and pending voices dropped only once no theme is set and the
                // fade has nearly reached zero; the thread then polls every 150 ms.
                if (theme == null && level < 0.001f) {
                    if (playing) { track.pause(); playing = false }
                    voices.clear()
                    Thread.sleep(150); continue
                }
                if (!playing) { track.play(); playing = true }
                // Yaw is sampled once per chunk, so panning updates about every 46 ms (1024 /
                // 22050 s).
                val yaw = ctl.listenerYaw
                val dt = 1f / RATE
                for (i in 0 until CHUNK) {
                    // Per-sample one-pole ramp toward 1 with a theme or toward 0 without one; the
                    // time constant is about 1/0.0003 ≈ 3333 samples ≈ 0.15 s.
                    level += ((if (theme != null) 1f else 0f) - level) * 0.0003f
                    phase += 1.0 / RATE
                    val t = phase.toFloat()
                    val n = rnd.nextFloat() * 2f - 1f
                    noiseLp += (n - noiseLp) * 0.02f
                    noiseLp2 += (noiseLp - noiseLp2) * 0.05f
                    var l: Float; var r: Float
                    when (theme) {
                        VrTheme.SUNSET, VrTheme.WINTER -> {
                            // The product of two slow sines, with periods of about 30 s and 48 s,
                            // gives a gust factor in 0..1 that varies irregularly.
                            val gust = 0.5f + 0.5f * sin(t * 0.21f) * sin(t * 0.13f + 1f)
                            l = (0.35f + 0.5f * gust) * noiseLp
                            r = (0.35f + 0.5f * gust) * noiseLp2 * 2f
                        }
                        VrTheme.SPACE, VrTheme.ASTEROIDS -> {
                            val lfo = 0.6f + 0.4f * sin(t * 0.3f)
                            // Three sines at 55, 82.4 and 110.3 Hz weighted 0.5, 0.3 and 0.2, so
                            // the drone's peak is at most 1.
                            val d = (sin(2*PI*55.0*phase)*0.5 + sin(2*PI*82.4*phase)*0.3
                                    + sin(2*PI*110.3*phase)*0.2).toFloat()
                            l = (0.15f * noiseLp2 + 0.1f * d * lfo)
                            r = l
                        }
                        else -> { l = noiseLp * 0.18f; r = noiseLp2 * 0.36f }
                    }

                    val it = voices.iterator()
                    while (it.hasNext()) {
                        val v = it.next()
                        v.t += dt
                        // A voice is removed through the iterator as soon as its time reaches its
                        // length.
                        if (v.t >= v.len) { it.remove(); continue }
                        val x = v.t / v.len
                        val s = when (v.kind) {
                            // Трель: 9 нот на секунду, кожна ковзає від f0 до f1
                            0 -> { val ph = (v.t * 9f) % 1f
                                   // ph is the fractional part of t*9; at ph = 0.5 the pitch is
                                   // halfway from f0 to f1 and the sin(ph*π) envelope peaks,
                                   // falling to zero at each note boundary.
                                   val f = v.f0 + (v.f1 - v.f0) * ph
                                   sin(2f * PI.toFloat() * f * v.t) * sin(ph * PI.toFloat()) * 0.22f }
                            // Тон, що експоненційно згасає
                            1 -> exp(-x * 5f) * sin(2f * PI.toFloat() * v.f0 * v.t) * 0.25f
                            // Тон, переривчастий 28 разів на секунду
                            else -> { val pulse = if (((v.t*28f)%1f) < 0.45f) 1f else 0f
                                // The tone sounds during the first 45% of each 1/28 s period.
                                sin(2f * PI.toFloat() * v.f0 * v.t) * pulse * 0.07f }
                        }
                        // Рівнопотужне панорамування відносно повороту слухача; ззаду тихіше.
                        val rel = v.az - yaw
                        // pan runs from -1 to 1 and a maps it to 0..π/2; for example, rel = 0
                        // gives a = π/4 with both gains ≈ 0.707, while rel = π/2 gives a = 0,
                        // fully left.
                        val pan = -sin(rel)
                        // Events behind the listener (cos(rel) < 0) play at 70% gain.
                        val back = if (cos(rel) < 0f) 0.7f else 1f
                        val a = (pan + 1f) * (PI.toFloat() / 4f)
                        l += cos(a) * s * back
                        r += sin(a) * s * back
                    }

                    // Нова подія у випадковому напрямку.
                    nextEvent -= dt
                    // Events spawn only while a theme is set; during a fade-out the countdown
                    // keeps running but no voice is added.
                    if (nextEvent <= 0f && theme != null) {
                        val az = rnd.nextFloat() * 2f * PI.toFloat()
                        when (theme) {
                            // Each theme chooses its event kind, pitch and the random wait before
                            // the next event; for SPACE, a 1.6 s decaying tone is followed by a
                            // wait of 2.5 to 6.5 s.
                            VrTheme.SPACE -> { voices.add(Voice(az, 0f, 1.6f, 1, listOf(440f,660f,880f,990f).random(rnd), 0f)); nextEvent = 2.5f + rnd.nextFloat()*4f }
                            VrTheme.ASTEROIDS -> { voices.add(Voice(az, 0f, 2.2f, 1, listOf(220f,330f,392f,523f).random(rnd), 0f)); nextEvent = 3.5f + rnd.nextFloat()*5f }
                            VrTheme.SUNSET -> { voices.add(Voice(az, 0f, 0.8f + rnd.nextFloat(), 2, 4200f + rnd.nextFloat()*500f, 0f)); nextEvent = 0.6f + rnd.nextFloat()*1.5f }
                            VrTheme.WINTER -> { voices.add(Voice(az, 0f, 1.4f, 1, listOf(1046f,1318f,1568f).random(rnd), 0f)); nextEvent = 3f + rnd.nextFloat()*5f }
                            VrTheme.MEADOW -> { voices.add(Voice(az, 0f, 0.4f + rnd.nextFloat()*0.6f, 0, 2200f + rnd.nextFloat()*800f, 3600f + rnd.nextFloat()*1200f)); nextEvent = 0.8f + rnd.nextFloat()*2.5f }
                            VrTheme.ALIEN -> { voices.add(Voice(az, 0f, 0.6f + rnd.nextFloat()*0.8f, 0, 900f + rnd.nextFloat()*400f, 380f + rnd.nextFloat()*200f)); nextEvent = 1.2f + rnd.nextFloat()*3f }
                            VrTheme.UNDERWATER -> { voices.add(Voice(az, 0f, 0.25f, 0, 300f + rnd.nextFloat()*200f, 900f + rnd.nextFloat()*400f)); nextEvent = 0.4f + rnd.nextFloat()*1.6f }
                            VrTheme.NEON -> { voices.add(Voice(az, 0f, 1.2f, 1, listOf(261.6f,329.6f,392f,493.9f,523.3f).random(rnd), 0f)); nextEvent = 0.5f + rnd.nextFloat()*0.8f }
                        }
                    }

                    // The clamp makes overshooting sums saturate rather than wrap in the Short
                    // conversion; left goes to even indices and right to odd ones.
                    buf[i*2] = (l * level * 32767f * VOLUME).toInt().coerceIn(-32768, 32767).toShort()
                    buf[i*2+1] = (r * level * 32767f * VOLUME).toInt().coerceIn(-32768, 32767).toShort()
                }
                track.write(buf, 0, buf.size)
            }
        } catch (e: InterruptedException) {
        } finally {
            // stop is wrapped so that a failure there cannot skip release.
            runCatching { track.stop() }
            track.release()
        }
    }
}
