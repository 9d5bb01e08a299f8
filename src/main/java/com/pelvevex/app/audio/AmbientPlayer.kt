/*
 * Plays day and night ambiences and a horror sting as separate AudioEngine streams. Each stream is
 * tracked by a nullable handle that is set only while the stream runs. Public methods synchronize
 * on lock and call private helpers: start helpers skip a channel that is already running, and stop
 * helpers fade the stream out and clear its handle. The switch methods start the new ambience
 * before fading out the old one, so the two overlap. The sting's generator derives its progress
 * from wall-clock time elapsed since startHorrorSting.
 */
package com.pelvevex.app.audio

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren

/**
 * Lecteur d'ambiances et de stings sonores.
 *
 * Gere trois canaux logiques :
 *   - "day"   : ambiance de jour
 *   - "night" : ambiance de nuit
 *   - "sting" : sting d'horreur
 *
 * Comportement :
 *   - switchToDay / switchToNight font un cross-fade avec l'ambiance precedente
 *
 * Toutes les mutations sont synchronisees sur [lock].
 */
class AmbientPlayer(
    private val engine: AudioEngine,
) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()

    /**
     * A null handle means the channel is silent. The start helpers rely on this to avoid opening a
     * second stream.
     */
    private var dayHandle: AudioEngine.StreamHandle? = null
    private var nightHandle: AudioEngine.StreamHandle? = null
    private var stingHandle: AudioEngine.StreamHandle? = null

    private var currentMode: Mode = Mode.OFF
    /**
     * This value is written inside the sting's stream callback, which does not take lock, so it is
     * kept atomic.
     */
    private val stingProgressMs = AtomicLong(0L)
    private var stingDurationMs: Long = 60_000L
    private var stingStartMs: Long = 0L

    enum class Mode { OFF, DAY, NIGHT }

    fun currentMode(): Mode = synchronized(lock) { currentMode }

    /** Demarre l'ambiance de jour et coupe celle de nuit. */
    fun startDay(): Unit = synchronized(lock) {
        // Unlike switchToDay, this stops the night stream before starting day, so the two do not
        // overlap, and it leaves a playing sting untouched.
        if (currentMode == Mode.DAY) return
        stopNightInternal(fadeMs = 1500)
        startDayInternal()
        currentMode = Mode.DAY
    }

    /** Cross-fade vers la nuit ; coupe aussi la sting. */
    fun switchToNight(): Unit = synchronized(lock) {
        // Night is started first, and day and sting are faded out afterwards, so there is never
        // silence in between.
        if (currentMode == Mode.NIGHT) return
        startNightInternal()
        stopDayInternal(fadeMs = 2000)
        stopStingInternal(fadeMs = 1500)
        currentMode = Mode.NIGHT
    }

    fun switchToDay(): Unit = synchronized(lock) {
        // Returns early when the mode is already DAY, so a sting started during the day keeps
        // playing.
        if (currentMode == Mode.DAY) return
        startDayInternal()
        stopNightInternal(fadeMs = 2000)
        stopStingInternal(fadeMs = 800)
        currentMode = Mode.DAY
    }

    /**
     * Demarre une sting, sans effet si une sting joue deja. Sa progression
     * (0..1 sur [durationMs], au moins 5 s) est fournie au generateur.
     */
    fun startHorrorSting(durationMs: Long = 60_000L): Unit = synchronized(lock) {
        if (stingHandle != null) return
        // A request of 2000 ms is raised to 5000 ms. Progress is then 0.5 after 2500 ms.
        stingDurationMs = durationMs.coerceAtLeast(5_000L)
        stingStartMs = System.currentTimeMillis()
        stingProgressMs.set(0)
        stingHandle = engine.startStream(
            volume = 0.5f,
            fadeInMs = 4_000,
            masterVolume = 0.35f,
        ) { frame, samples, _ ->
            val elapsed = (System.currentTimeMillis() - stingStartMs)
            stingProgressMs.set(elapsed)
            val progressProvider: () -> Float = {
                val p = stingProgressMs.get().toFloat() / stingDurationMs
                p.coerceIn(0f, 1f)
            }
            SfxLibrary.horrorStingGenerator(frame, samples, progressProvider)
        }
    }

    fun stopSting(fadeMs: Long = 1500): Unit = synchronized(lock) {
        stopStingInternal(fadeMs)
    }

    /**
     * Resetting the mode to OFF lets the next startDay, switchToDay or switchToNight proceed
     * instead of returning early.
     */
    fun stopAll(fadeMs: Long = 1000): Unit = synchronized(lock) {
        stopDayInternal(fadeMs)
        stopNightInternal(fadeMs)
        stopStingInternal(fadeMs)
        currentMode = Mode.OFF
    }

    fun release() {
        scope.coroutineContext.cancelChildren()
        // stopAll takes lock itself. With a fade of 0, all streams are stopped at once.
        stopAll(fadeMs = 0)
    }

    // ----------------------------------------------------------------------

    private fun startDayInternal() {
        if (dayHandle != null) return
        dayHandle = engine.startStream(
            volume = 1f,
            fadeInMs = 3_000,
            masterVolume = 0.35f,
        ) { frame, samples, rate ->
            SfxLibrary.dayAmbientGenerator(frame, samples, rate)
        }
    }

    private fun stopDayInternal(fadeMs: Long) {
        // The handle is cleared straight away, so a start called right after opens a fresh stream
        // while the old one fades out.
        dayHandle?.stop(fadeMs)
        dayHandle = null
    }

    private fun startNightInternal() {
        if (nightHandle != null) return
        nightHandle = engine.startStream(
            volume = 1f,
            fadeInMs = 2_000,
            masterVolume = 0.45f,
        ) { frame, samples, rate ->
            SfxLibrary.nightAmbientGenerator(frame, samples, rate)
        }
    }

    private fun stopNightInternal(fadeMs: Long) {
        nightHandle?.stop(fadeMs)
        nightHandle = null
    }

    private fun stopStingInternal(fadeMs: Long) {
        stingHandle?.stop(fadeMs)
        stingHandle = null
    }
}
