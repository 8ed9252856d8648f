package ua.norsaro.arspace.ar

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Pans audio in stereo: every output frame's L/R gains are ramped toward the gains from
 * [ArController.musicGain]. Without a gain the audio passes at unit gain.
 */
@OptIn(UnstableApi::class)
internal class SpatialPanProcessor(private val ctl: ArController?) : BaseAudioProcessor() {
    private var inCh = 2
    private var gl = 1f; private var gr = 1f        // smoothed gains: no zipper steps on fast turns

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        // Only mono/stereo 16-bit PCM can be panned; anything else (or no controller) is left inactive.
        if (ctl == null || inputAudioFormat.encoding != C.ENCODING_PCM_16BIT || inputAudioFormat.channelCount !in 1..2)
            return AudioProcessor.AudioFormat.NOT_SET
        inCh = inputAudioFormat.channelCount
        return AudioProcessor.AudioFormat(inputAudioFormat.sampleRate, 2, C.ENCODING_PCM_16BIT)
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val frames = inputBuffer.remaining() / (inCh * 2)
        if (frames == 0) return
        // Output is always stereo 16-bit, 4 bytes per frame, even for mono input.
        val out = replaceOutputBuffer(frames * 4)       // stereo 16-bit
        val g = ctl?.musicGain
        val tl = g?.get(0) ?: 1f; val tr = g?.get(1) ?: 1f
        // Per-frame step that lands on the target at the last frame: from 1.0 to 0.5 over 100
        // frames steps by -0.005.
        val sl = (tl - gl) / frames; val sr = (tr - gr) / frames
        val src = inputBuffer.order(ByteOrder.nativeOrder())
        repeat(frames) {
            // Mono input is copied to both channels.
            val l = src.short.toInt(); val r = if (inCh == 2) src.short.toInt() else l
            gl += sl; gr += sr
            // Gains may exceed 1, so samples are clamped to the 16-bit range.
            out.putShort((l * gl).toInt().coerceIn(-32768, 32767).toShort())
            out.putShort((r * gr).toInt().coerceIn(-32768, 32767).toShort())
        }
        // Snaps to the exact targets so float rounding in the ramp never builds up across buffers.
        gl = tl; gr = tr
        out.flip()
    }
}
