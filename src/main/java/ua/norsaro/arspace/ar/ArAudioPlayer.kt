/*
 * Plays one stream at a time through ExoPlayer and publishes which object it belongs to, any
 * error, and live spectrum levels. A custom renderers factory gives the audio sink two processors:
 * a TeeAudioProcessor that copies decoded PCM into the analyzer, followed by SpatialPanProcessor.
 * Levels flow from the tee callback into levels and the controller. stop resets playingId, levels
 * and the controller's equalizer state together.
 */
package ua.norsaro.arspace.ar

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.nio.ByteBuffer

/**
 * Програвач AR-аудіо: один активний потік і його смуги спектру для
 * еквалайзера. Звук панорамується через [SpatialPanProcessor].
 */
class ArAudioPlayer(context: Context, private val ctl: ArController? = null) {

    companion object { const val BANDS = 24 }

    /** Смуги спектру поточного потоку, або null, коли нічого не грає. */
    @Volatile var levels: FloatArray? = null
        private set

    private val analyzer = SpectrumAnalyzer(BANDS)

    private val _playingId = MutableStateFlow<Long?>(null)   // objectId активного програвання
    val playingId: StateFlow<Long?> = _playingId

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    /** Декодований звук проходить через Tee до аналізатора спектру. */
    private val sink = object : TeeAudioProcessor.AudioBufferSink {
        // Each format change reconfigures the analyzer for the new channel count and encoding; the
        // sample rate is not passed on.
        override fun flush(sampleRateHz: Int, channelCount: Int, encoding: Int) =
            analyzer.configure(channelCount, encoding)
        override fun handleBuffer(buffer: ByteBuffer) {
            // Every buffer refreshes the levels and forwards the same array to the controller.
            analyzer.feed(buffer); val lv = analyzer.levels(); levels = lv; ctl?.eqLevels = lv
        }
    }

    private val factory = object : DefaultRenderersFactory(context) {
        override fun buildAudioSink(context: Context, enableFloatOutput: Boolean,
                                    enableAudioTrackPlaybackParams: Boolean): AudioSink =
            DefaultAudioSink.Builder(context).setAudioProcessors(arrayOf<AudioProcessor>(TeeAudioProcessor(sink), SpatialPanProcessor(ctl))).build()
    }
    private val player: ExoPlayer = ExoPlayer.Builder(context, factory).build()

    init {
        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // Any playback error sets the message and then stops, returning playingId to null.
                _error.value = "Не вдалося відтворити музику: перевірте посилання (потрібен прямий файл .mp3 чи потік)"
                stop()
            }
            override fun onPlaybackStateChanged(playbackState: Int) {
                // A natural end is handled like stop, so a later toggle starts the item again.
                if (playbackState == Player.STATE_ENDED) stop()   // відтворення завершилося
            }
        })
    }

    fun play(objectId: Long, url: String) {
        // play clears the previous error, and playingId is set immediately, before audio is
        // actually heard.
        _error.value = null
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.play()
        _playingId.value = objectId
        ctl?.eqObjectId = objectId
    }
    fun stop() {
        player.stop(); _playingId.value = null; levels = null
        ctl?.eqObjectId = null; ctl?.eqLevels = null
    }
    fun toggle(objectId: Long, url: String) {
        // The same id stops playback; any other id replaces the current stream.
        if (_playingId.value == objectId) stop() else play(objectId, url)
    }
    /**
     * stop runs first, so the controller's equalizer state is cleared before the player is
     * released.
     */
    fun release() { stop(); player.release() }
}
