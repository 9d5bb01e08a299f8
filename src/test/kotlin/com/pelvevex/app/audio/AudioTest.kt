/*
 * Runs the app's AudioController inside MainActivity and records every AudioTrack write through a
 * Robolectric listener. It covers the day-to-night stream switch, the click and alarm effects,
 * muting, pausing in the background, haptics on a wall break, and a saved volume read back on a
 * new start. Ambient stream blocks are told apart from effects by their 4096-byte size.
 */
package com.pelvevex.app.audio

import android.app.Application
import android.media.AudioTrack
import android.os.Looper
import android.os.Vibrator
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelvevex.app.MainActivity
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * The listener fills this queue on whatever thread writes audio while the test thread reads
     * it, hence a concurrent queue.
     */
    private val writes = ConcurrentLinkedQueue<Pair<AudioTrack, Int>>()
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { track, bytes, _ -> writes += track to bytes.size }
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Polls up to 100 times at 50 ms, about 5 s, then fails naming what it waited for.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(100) { if (cond()) return; Thread.sleep(50) }
        fail("timed out: $what")
    }

    /**
     * Skipping writes to other finds the track that replaced it. With no other, any stream track
     * matches.
     */
    private fun streamTrack(other: AudioTrack? = null): AudioTrack {
        waitFor("a stream block") { writes.any { it.second == 4096 && it.first != other } }
        return writes.first { it.second == 4096 && it.first != other }.first
    }

    @After
    fun tearDown() = ShadowAudioTrack.removeAudioDataListener(listener)

    @Test
    fun ambienceEffectsMuteBackgroundAndHaptics() {
        ShadowAudioTrack.addAudioDataListener(listener)
        // Robolectric creates manifest providers only on demand; a device creates this one at the
        // process start, and ProcessLifecycleOwner hears of the activities through it.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val audio = AudioController.getOrNull()!!
            audio.startAmbient()
            val day = streamTrack()
            audio.switchToNight()
            streamTrack(day)
            waitFor("day stream released") { day.state == AudioTrack.STATE_UNINITIALIZED }

            audio.click()
            // The controller outlives other tests in this JVM, whose countdowns may have passed 10 s.
            audio.resetNightWarning()
            audio.onNightCountdown(10)
            val sizes = writes.map { it.second }
            // An effect of n samples arrives as a write of 2n bytes, two bytes per sample.
            assertTrue(SfxLibrary.click().size * 2 in sizes && SfxLibrary.alarm().size * 2 in sizes)

            audio.setMuted(true)
            // Lets writes already under way land before counting, so the count covers only what
            // follows the mute.
            Thread.sleep(200)
            val count = writes.size
            audio.click()
            Thread.sleep(300)
            assertEquals(count, writes.size)
            audio.setMuted(false)

            // The stream playing now (the shared controller may have switched streams since).
            writes.clear()
            val live = streamTrack()
            scenario.moveToState(Lifecycle.State.CREATED)
            // ProcessLifecycleOwner waits 700 ms before dispatching the app's stop, so a second of
            // idle time lets the pause take place.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(AudioTrack.PLAYSTATE_PAUSED, live.playState)
            scenario.moveToState(Lifecycle.State.RESUMED)
            assertEquals(AudioTrack.PLAYSTATE_PLAYING, live.playState)

            audio.wallBreak()
            assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
            audio.stopAmbient()
        }
    }

    @Test
    fun volumeSurvivesANewStart() {
        ActivityScenario.launch(MainActivity::class.java).use {
            AudioController.get().setVolume(0.3f)
            val prefs = AudioPreferences(app)
            // Waits until the DataStore holds 0.3, so the later restore has a saved value to read.
            waitFor("volume saved") { runBlocking { prefs.volumeFlow.first() } == 0.3f }
        }
        // A new start: the process's AudioController is gone and the engine is back at its default.
        AudioController.get().release()
        // Clears the controller's singleton field by reflection, so init builds a new controller.
        AudioController::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // The engine goes back to 0.6, so a volume of 0.3 can only come from the saved preference.
        AudioEngine.get().setVolume(0.6f)
        AudioController.init(app)
        waitFor("volume restored") { AudioController.get().volume.value == 0.3f }
    }
}
