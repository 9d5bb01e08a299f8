/*
 * A single shared engine, reached through get, that turns 16-bit sample arrays into sound. Each
 * one-shot effect gets a static AudioTrack that is written whole, played, and released by a
 * scheduler thread once its length plus 100 ms has passed. Each ambient sound runs a daemon thread
 * that fills 2048-sample blocks from a generator. That thread applies fade-in, fade-out and gain,
 * and writes the blocks to a streaming track paced a little ahead of playback. released starts as
 * true, so nothing plays until init. Both paths read the release, pause and mute flags.
 */
package com.pelvevex.app.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Plays SfxLibrary's 16-bit mono PCM on [AudioTrack]s: one static track per effect, one streaming
 * track (fed by its own thread) per ambient generator. Mute and volume apply to both.
 */
class AudioEngine private constructor() {

    /**
     * Used only for the ringer check in isSystemSilent.
     */
    private var audioManager: AudioManager? = null
    /**
     * Stream threads check this before every block, so setting it in release ends them.
     */
    @Volatile private var released = true
    @Volatile private var paused = false

    private val _muted = MutableStateFlow(false)
    val muted: StateFlow<Boolean> = _muted.asStateFlow()

    private val _volume = MutableStateFlow(0.6f)
    val volume: StateFlow<Float> = _volume.asStateFlow()

    val isMuted: Boolean get() = _muted.value

    /** The ringer is in silent mode. */
    val isSystemSilent: Boolean
        get() = audioManager?.ringerMode == AudioManager.RINGER_MODE_SILENT

    /**
     * Copy-on-write lists let stream threads and the scheduler remove entries while other threads
     * iterate them.
     */
    private val voices = CopyOnWriteArrayList<AudioTrack>()
    private val streams = CopyOnWriteArrayList<StreamHandle>()
    /**
     * A single daemon thread, so the pending releases do not keep the process alive.
     */
    private val releaser = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "audio-release").apply { isDaemon = true }
    }

    fun init(am: AudioManager) {
        audioManager = am
        released = false
    }

    fun release() {
        released = true
        // Streams are stopped with no fade. Their threads also leave the loop on released and then
        // release their own tracks.
        streams.forEach { it.stop(0) }
        stopVoices()
    }

    fun setMuted(m: Boolean) {
        _muted.value = m
        // Unmuting restarts nothing. Stream threads idle while muted and resume generating on the
        // next check.
        if (m) stopVoices()
    }

    fun setVolume(v: Float) {
        // Values are clamped, for example 1.4 becomes 1.0 and -0.2 becomes 0.
        _volume.value = v.coerceIn(0f, 1f)
    }

    /** Pauses the streams; [stopVoices] also cuts the effects still sounding. */
    fun pauseAll(stopVoices: Boolean) {
        paused = true
        // runCatching covers a track that its thread has already released.
        streams.forEach { runCatching { it.track.pause() } }
        if (stopVoices) stopVoices()
    }

    fun resumeAll() {
        paused = false
        // Only the streams resume. Effects cut by pauseAll are gone for good.
        streams.forEach { runCatching { it.track.play() } }
    }

    /** Plays [pcm] once; false when muted, paused or no track could be made. */
    fun tryPlayPcm(pcm: ShortArray, voiceVolume: Float): Boolean {
        if (released || paused || isMuted || pcm.isEmpty()) return false
        // The gain is fixed into the bytes at call time, for example engine volume 0.6 times voice
        // volume 0.5 gives 0.3. Later volume changes do not affect a clip that is already playing.
        val bytes = toBytes(pcm, pcm.size, _volume.value * voiceVolume)
        return runCatching {
            // The buffer is sized exactly for the clip. An exception while building, writing or
            // playing makes the call return false.
            val track = newTrack(AudioTrack.MODE_STATIC, bytes.size)
            track.write(bytes, 0, bytes.size)
            track.play()
            voices += track
            // The delay is the clip length plus 100 ms, so 44100 samples wait 1100 ms. Removing
            // before releasing ensures only one of this task and stopVoices releases the track.
            releaser.schedule({ if (voices.remove(track)) track.release() },
                pcm.size * 1000L / SAMPLE_RATE + 100, TimeUnit.MILLISECONDS)
        }.isSuccess
    }

    /**
     * Starts a looping stream whose blocks [generator] fills (frame index, block, sample rate).
     * Its gain is [volume] × [masterVolume] × the engine volume, faded in over [fadeInMs].
     */
    fun startStream(
        volume: Float,
        fadeInMs: Long,
        masterVolume: Float,
        generator: (Int, ShortArray, Int) -> Unit,
    ): StreamHandle = StreamHandle(volume * masterVolume, fadeInMs, generator).also {
        // The handle is registered before its thread starts, so release and pauseAll can already
        // reach it.
        streams += it
        it.thread.start()
    }

    inner class StreamHandle internal constructor(
        private val gain: Float,
        fadeInMs: Long,
        private val generator: (Int, ShortArray, Int) -> Unit,
    ) {
        /**
         * The buffer holds four blocks of 16-bit mono samples, which is 16384 bytes.
         */
        internal val track = newTrack(AudioTrack.MODE_STREAM, BLOCK * 2 * 4)
        internal val thread = Thread(::run, "audio-stream").apply { isDaemon = true }
        /**
         * For example, 500 ms becomes 22050 frames.
         */
        private val fadeInFrames = (fadeInMs * SAMPLE_RATE / 1000).toInt()
        @Volatile private var frame = 0
        @Volatile private var stopAt = -1
        @Volatile private var fadeOutFrames = 0

        /** Fades out over [fadeMs], then the track is released. */
        fun stop(fadeMs: Long) {
            fadeOutFrames = (fadeMs * SAMPLE_RATE / 1000).toInt()
            // Only the first stop fixes the point where the fade starts; later calls change only
            // the fade length.
            if (stopAt < 0) stopAt = frame
        }

        private fun run() {
            val block = ShortArray(BLOCK)
            // When the frames written so far will have played; writing keeps at most LEAD_MS ahead.
            var clock = System.nanoTime()
            // A stream started while paused stays silent until resumeAll calls play.
            if (!paused) track.play()
            // The loop runs until release, or until the frames written reach the end of the
            // fade-out.
            while (!released && (stopAt < 0 || frame < stopAt + fadeOutFrames)) {
                if (paused || isMuted) {
                    // A stopped stream that is paused or muted ends at once instead of waiting to
                    // fade out.
                    if (stopAt >= 0) break
                    Thread.sleep(BLOCK_MS)
                    continue
                }
                generator(frame, block, SAMPLE_RATE)
                for (i in block.indices) {
                    val f = frame + i
                    var g = gain
                    // The gain ramps up linearly, so with 22050 fade-in frames, frame 11025 plays
                    // at half gain. A fade of 0 frames never takes this branch.
                    if (f < fadeInFrames) g *= f.toFloat() / fadeInFrames
                    // The factor falls from 1 at stopAt to 0 at stopAt plus fadeOutFrames and is
                    // clamped to that range.
                    if (stopAt >= 0) g *= (1f - (f - stopAt).toFloat() / fadeOutFrames).coerceIn(0f, 1f)
                    block[i] = (block[i] * g).toInt().toShort()
                }
                // The engine volume is read again for every block, so volume changes reach streams
                // within one block.
                val bytes = toBytes(block, BLOCK, _volume.value)
                track.write(bytes, 0, bytes.size)
                frame += BLOCK
                // The clock advances by one block (46 ms). If writing has fallen behind real time,
                // the clock restarts from now.
                clock = maxOf(clock, System.nanoTime()) + BLOCK_MS * 1_000_000
                val ahead = (clock - System.nanoTime()) / 1_000_000 - LEAD_MS
                // The thread sleeps only when more than LEAD_MS (92 ms) of audio is queued ahead
                // of playback.
                if (ahead > 0) Thread.sleep(ahead)
            }
            // On every exit from the loop, the stream unregisters itself and releases its own
            // track.
            streams.remove(this)
            runCatching { track.stop() }
            track.release()
        }
    }

    private fun stopVoices() {
        // Removing first means the scheduled release task finds nothing and skips the track.
        voices.forEach { if (voices.remove(it)) runCatching { it.stop(); it.release() } }
    }

    private fun newTrack(mode: Int, bytes: Int): AudioTrack = AudioTrack.Builder()
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
        .setAudioFormat(
            AudioFormat.Builder()
                .setSampleRate(SAMPLE_RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build()
        )
        .setTransferMode(mode)
        .setBufferSizeInBytes(bytes)
        .build()

    /** Little-endian 16-bit bytes of the first [n] samples, scaled by [gain]. */
    private fun toBytes(pcm: ShortArray, n: Int, gain: Float): ByteArray {
        val out = ByteArray(n * 2)
        for (i in 0 until n) {
            // The sample is truncated after scaling, then written low byte first. For example, 300
            // becomes 0x2C followed by 0x01.
            val s = (pcm[i] * gain).toInt()
            out[2 * i] = s.toByte()
            out[2 * i + 1] = (s shr 8).toByte()
        }
        return out
    }

    companion object {
        private const val SAMPLE_RATE = 44100
        private const val BLOCK = 2048
        /**
         * Integer division gives 2048 × 1000 / 44100 = 46 ms.
         */
        private const val BLOCK_MS = BLOCK * 1000L / SAMPLE_RATE
        private const val LEAD_MS = 2 * BLOCK_MS

        /**
         * The engine is created on the first call to get and shared after that.
         */
        private val instance by lazy { AudioEngine() }

        fun get(): AudioEngine = instance
    }
}
