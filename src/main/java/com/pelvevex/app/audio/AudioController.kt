/*
 * AudioController is a process-wide singleton that ties one AudioEngine to an AmbientPlayer, a
 * HapticEngine and persisted AudioPreferences. Companion.init builds it and calls init(), which
 * initialises the engine, restores saved mute, volume and haptic settings on a background
 * coroutine, starts persisting later changes, and registers for process lifecycle events. Game and
 * UI calls such as click() or onNightCountdown() go through playSfx into engine.tryPlayPcm, and
 * some also trigger haptics or ambient changes. The ambient mode is mirrored in a StateFlow, and
 * two countdown fields make each night warning fire once per night.
 */
package com.pelvevex.app.audio

import android.content.Context
import android.media.AudioManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.pelvevex.app.game.replay.ReplayEvent
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Single entry point for all audio playback in Pelvevex.
 *
 * Usage:
 *   AudioController.init(context)   // from PelvevexApp.onCreate
 *   AudioController.get().click()   // anywhere in UI
 *
 * Lifecycle:
 *   - Implements [DefaultLifecycleObserver]; registers itself with
 *     ProcessLifecycleOwner to pause playback when the app is backgrounded.
 */
class AudioController private constructor(
    private val appContext: Context,
) : DefaultLifecycleObserver {

    // -----------------------------------------------------------------------
    // Sub-systems
    // -----------------------------------------------------------------------

    val engine   = AudioEngine.get()
    /**
     * Built on the same engine instance that plays the sound effects.
     */
    val ambient  = AmbientPlayer(engine)
    val haptic   = HapticEngine(appContext)

    private val prefs  = AudioPreferences(appContext)
    /**
     * SupervisorJob keeps one failed child from cancelling the others; work launched here,
     * including defeat's delayed switchToDay, runs on the IO dispatcher rather than the main
     * thread.
     */
    private val scope  = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // -----------------------------------------------------------------------
    // Observable state
    // -----------------------------------------------------------------------

    data class State(
        val ambientMode: AmbientPlayer.Mode = AmbientPlayer.Mode.OFF,
    )

    /**
     * Holds only the ambient mode; the ambient control methods here update it, but onStart does
     * not.
     */
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * These delegate straight to the engine's flows, so changes made on the engine directly also
     * show up here.
     */
    val muted:  StateFlow<Boolean> get() = engine.muted
    val volume: StateFlow<Float>   get() = engine.volume

    // -----------------------------------------------------------------------
    // Initialisation — invoked once by Companion.init
    // -----------------------------------------------------------------------

    fun init() {
        // Without an AudioManager, init stops here: the engine is not initialised, settings are
        // not restored and the lifecycle observer is never registered.
        val am = ContextCompat.getSystemService(appContext, AudioManager::class.java)
            ?: return

        engine.init(am)

        // Restore persisted settings
        scope.launch {
            // first() suspends until each preference flow emits, so the restore waits for all
            // three stored values.
            val savedMuted  = prefs.mutedFlow.first()
            val savedVolume = prefs.volumeFlow.first()
            val hapticOn    = prefs.hapticFlow.first()
            // Muted if saved as muted or the system is silent
            engine.setMuted(savedMuted || engine.isSystemSilent)
            engine.setVolume(savedVolume)
            haptic.setEnabled(hapticOn)

            // Persist mute/volume changes, once the saved ones are back
            engine.muted.onEach  { prefs.setMuted(it) }.launchIn(scope)
            // Collection starts only after the restored values are applied, so the first value
            // written back is the restored one and not the engine's default.
            engine.volume.onEach { prefs.setVolume(it) }.launchIn(scope)
        }

        // Register lifecycle observer
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /**
     * Cancelling the scope also stops the persistence collectors and any pending delayed
     * switchToDay from defeat().
     */
    fun release() {
        ambient.release()
        engine.release()
        scope.coroutineContext[Job]?.cancel()
    }

    // -----------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------

    override fun onStart(owner: LifecycleOwner) {
        // The ambient restart follows ambient.currentMode(), not _state, so the two must agree for
        // the UI to match what plays.
        engine.resumeAll()
        // Resume ambient at same mode
        when (ambient.currentMode()) {
            AmbientPlayer.Mode.DAY   -> ambient.startDay()
            AmbientPlayer.Mode.NIGHT -> ambient.switchToNight()
            AmbientPlayer.Mode.OFF   -> Unit
        }
    }

    /**
     * The pause is undone in onStart through engine.resumeAll().
     */
    override fun onStop(owner: LifecycleOwner) {
        engine.pauseAll(true)
    }

    // -----------------------------------------------------------------------
    // Volume controls
    // -----------------------------------------------------------------------

    fun toggleMute()     = engine.setMuted(!engine.isMuted)
    /**
     * Mute and volume persist through the collectors started in init; haptics has no such flow, so
     * setHapticEnabled writes the preference itself.
     */
    fun setMuted(m: Boolean) = engine.setMuted(m)
    fun setVolume(v: Float)  = engine.setVolume(v)
    fun setHapticEnabled(on: Boolean) {
        haptic.setEnabled(on)
        scope.launch { prefs.setHapticEnabled(on) }
    }

    // -----------------------------------------------------------------------
    // Ambient controls
    // -----------------------------------------------------------------------

    fun startAmbient() {
        // Ambient is skipped only when the device is silent and the engine is muted at the same
        // time.
        if (engine.isSystemSilent && engine.isMuted) return
        ambient.startDay()
        _state.value = _state.value.copy(ambientMode = AmbientPlayer.Mode.DAY)
    }

    fun stopAmbient() {
        ambient.stopAll()
        _state.value = _state.value.copy(ambientMode = AmbientPlayer.Mode.OFF)
        // Stopping ambient also re-arms the night warnings, the same as resetNightWarning.
        nightComingPlayed = false
        lastWarningSec    = -1
    }

    fun switchToNight() {
        ambient.switchToNight()
        _state.value = _state.value.copy(ambientMode = AmbientPlayer.Mode.NIGHT)
    }

    fun switchToDay() {
        ambient.switchToDay()
        _state.value = _state.value.copy(ambientMode = AmbientPlayer.Mode.DAY)
    }

    // -----------------------------------------------------------------------
    // Night-countdown responder
    // -----------------------------------------------------------------------

    private var nightComingPlayed = false
    /**
     * The last countdown second that fired (10, 1 to 5, or 0); -1 means none has fired yet.
     */
    private var lastWarningSec    = -1

    /**
     * Plays the warnings leading up to nightfall.
     *
     * @param secondsUntilNight remaining whole seconds (0 = night has begun)
     */
    fun onNightCountdown(secondsUntilNight: Int) {
        // A negative count is ignored, so the flags keep their values.
        if (secondsUntilNight < 0) return

        // Clear the flags once the countdown is well above the warning window.
        if (secondsUntilNight > 70 && nightComingPlayed) {
            // The flags are cleared only if the 60-second notice has already played; for example,
            // a count of 75 after a previous night re-arms every warning.
            nightComingPlayed = false
            lastWarningSec    = -1
        }

        // Each branch both decides and marks the warning as played, so repeated calls with the
        // same second play once; calls at 62, 61 and 60 play the notice only on the first.
        val shouldFire = when {
            secondsUntilNight in 60..62 && !nightComingPlayed -> {
                nightComingPlayed = true
                true // night-is-coming notification
            }
            // Example: the sequence 10, 5, 4, 3, 2, 1, 0 fires seven times, because lastWarningSec
            // differs from each new value.
            secondsUntilNight == 10 && lastWarningSec != 10 -> {
                lastWarningSec = 10
                true // 10-second urgent alarm
            }
            secondsUntilNight in 1..5 && lastWarningSec != secondsUntilNight -> {
                lastWarningSec = secondsUntilNight
                true // final 5-second tick clicks
            }
            secondsUntilNight == 0 && lastWarningSec != 0 -> {
                lastWarningSec = 0
                true // night has fallen
            }
            else -> false
        }

        if (!shouldFire) return

        // These ranges match the first when, so the sound chosen matches the branch that armed it.
        when {
            secondsUntilNight in 60..62 -> {
                playSfx(SfxLibrary.nightFall())
            }
            secondsUntilNight == 10 -> {
                playSfx(SfxLibrary.alarm())
            }
            secondsUntilNight in 1..5 -> {
                playSfx(SfxLibrary.click(), voiceVolume = 0.6f)
                haptic.tick()
            }
            secondsUntilNight == 0 -> {
                playSfx(SfxLibrary.hordeApproach())
                // Night falls here, which also sets the state to NIGHT.
                switchToNight()
            }
        }
    }

    /** Call when a new night begins so warnings can re-arm. */
    fun resetNightWarning() {
        nightComingPlayed = false
        lastWarningSec    = -1
    }

    // -----------------------------------------------------------------------
    // Sound effect helpers
    // -----------------------------------------------------------------------

    fun click()         = playSfx(SfxLibrary.click(), 0.7f)
    fun select()        = playSfx(SfxLibrary.select())
    fun error()         = playSfx(SfxLibrary.error())
    fun build()         = playSfx(SfxLibrary.build())
    fun upgrade()       = playSfx(SfxLibrary.upgrade())
    fun coin()          = playSfx(SfxLibrary.coin())
    fun gunShot()       = playSfx(SfxLibrary.gunShot(), 0.8f)
    fun explosion()     = playSfx(SfxLibrary.explosion())
    /**
     * The throttle compares wall-clock time; with the default 1500 ms, a growl at 1000 followed by
     * a call at 2000 is skipped, but a call at 2500 plays.
     */
    fun zombieGrowl(throttleMs: Long = 1_500L) {
        val now = System.currentTimeMillis()
        if (now - lastGrowlMs.get() >= throttleMs) {
            lastGrowlMs.set(now)
            playSfx(SfxLibrary.zombieGrowl(), 0.7f)
        }
    }
    /**
     * Starts at 0, so the first growl after construction always passes the throttle.
     */
    private val lastGrowlMs = AtomicLong(0L)

    fun hqHit() {
        playSfx(SfxLibrary.hqHit())
        haptic.hqHit()
    }

    fun wallBreak() {
        playSfx(SfxLibrary.wallBreak())
        haptic.wallBreak()
    }

    fun victory() {
        playSfx(SfxLibrary.victory())
        // Victory switches to day ambience at once, while defeat waits first.
        switchToDay()
    }

    fun defeat() {
        playSfx(SfxLibrary.defeat())
        haptic.defeat()
        // Switch back to day ambience after a short pause
        scope.launch {
            // The 1800 ms wait runs on the IO scope and is cancelled by release().
            kotlinx.coroutines.delay(1_800)
            switchToDay()
        }
    }

    // -----------------------------------------------------------------------
    // Replay-specific overlay (layers on top of ambient)
    // -----------------------------------------------------------------------

    /**
     * Play replay event SFX.
     * Uses the same AudioEngine so it respects mute/volume state.
     */
    fun onReplayEvent(event: ReplayEvent) {
        when (event) {
            is ReplayEvent.Kill     -> {
                gunShot()
                // Occasional zombie death groan (25% chance)
                if (Random.nextFloat() < 0.25f) {
                    scope.launch {
                        kotlinx.coroutines.delay(80)
                        zombieGrowl(throttleMs = 0)
                    }
                }
            }
            is ReplayEvent.WallBreak -> wallBreak()
            is ReplayEvent.HqHit     -> hqHit()
            is ReplayEvent.Unknown -> { /* no audio */ }
        }
    }

    /**
     * Transition to night mode for the replay start.
     */
    fun onReplayStart() {
        switchToNight()
    }

    /**
     * "partial" counts as a victory; null or any other string returns to day ambience with no
     * sound effect.
     */
    fun onReplayEnd(result: String?) {
        when (result) {
            "victory"      -> victory()
            "total_defeat" -> defeat()
            "partial"      -> victory()
            "defeat"       -> defeat()
            else           -> switchToDay()
        }
    }

    // -----------------------------------------------------------------------
    // Internal helpers
    // -----------------------------------------------------------------------

    private fun playSfx(pcm: ShortArray, voiceVolume: Float = 1.0f) {
        // Every sound-effect helper passes through here; voiceVolume scales a single sound and
        // defaults to full.
        engine.tryPlayPcm(pcm, voiceVolume)
    }

    // -----------------------------------------------------------------------
    // Singleton
    // -----------------------------------------------------------------------

    companion object {
        /**
         * Volatile makes a newly assigned instance visible to the unsynchronised first check in
         * init.
         */
        @Volatile private var _instance: AudioController? = null

        /**
         * Double-checked locking creates the instance once; later calls return it and ignore their
         * context, and applicationContext keeps any passed Activity from being held.
         */
        fun init(context: Context): AudioController {
            if (_instance != null) return _instance!!
            synchronized(this) {
                if (_instance != null) return _instance!!
                _instance = AudioController(context.applicationContext).also { it.init() }
                return _instance!!
            }
        }

        /**
         * Throws IllegalStateException when init has not run yet.
         */
        fun get(): AudioController =
            _instance ?: error("AudioController not initialized - call init() in PelvevexApp.onCreate")

        /**
         * For callers that may run before init and would rather skip audio than throw.
         */
        fun getOrNull(): AudioController? = _instance
    }
}
