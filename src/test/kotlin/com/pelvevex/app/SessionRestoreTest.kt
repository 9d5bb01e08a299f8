package com.pelvevex.app

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pelvevex.app.api.ApiClient
import com.pelvevex.app.api.repository.AuthRepository
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * Job 1: the saved session decides the screen at start. No compose test rule here, so the
 * splash's check resumes on the app's own main dispatcher.
 */
@RunWith(RobolectricTestRunner::class)
class SessionRestoreTest {
    @Test
    fun savedSessionIsReadAndOpensTheGame() {
        StandInServer.ensureStarted()
        val name = "r" + System.nanoTime() % 1_000_000_000
        runBlocking { ApiClient.authRepository.signup(name, "$name@bastion.fr", "secret123") }

        // A new process reads what the repository saved.
        val fresh = AuthRepository(ApplicationProvider.getApplicationContext(), ApiClient.api, ApiClient.cookieJar, ApiClient.csrfTokenProvider)
        runBlocking { fresh.hydrateFromCache() }
        assertEquals(name, fresh.currentUser.value?.username)

        // Frames run only as the test moves the clock: the splash animates without end.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(100) {
            if (findGameView(activity.window.decorView) != null) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        assertTrue("the game opens", findGameView(activity.window.decorView) != null)
    }
}
