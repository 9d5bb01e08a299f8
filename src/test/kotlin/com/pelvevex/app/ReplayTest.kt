/*
 * Fights a first night through the app, then opens its replay from the nights sheet and works the
 * player: seeking, speed, restart, pause and back. A second test loads a night id the account does
 * not own straight through ReplayViewModel and checks the error it keeps.
 */
package com.pelvevex.app

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import com.pelvevex.app.api.ApiClient
import com.pelvevex.app.game.replay.ReplayViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 8 and 9, the nights sheet and a night's replay, from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
class ReplayTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app = AppDriver(rule)

    @Test
    fun aFoughtNightOpensItsReplayWhichPlaysPausesSeeksAndGoesBack() {
        app.startSignedOut()
        app.signUp("r" + System.nanoTime() % 1_000_000_000)
        val signedUpAt = System.currentTimeMillis()
        app.waitForText("400") // the city's wood
        // A turret stands by the first night (30 s after signing up), so the night has kills.
        runBlocking { ApiClient.gameRepository.placeBuilding("mg_turret", 12, 9) }
        // Sleeps until 31 s after sign-up, or not at all if that time has already passed.
        Thread.sleep((signedUpAt + 31_000 - System.currentTimeMillis()).coerceAtLeast(0))
        app.advance(21_000) // the game polls the stand-in again
        app.waitForText("CONTINUER") // the night survived, celebrated
        rule.onNodeWithText("CONTINUER").performClick()

        rule.onNodeWithText("NUITS").performClick()
        app.waitForText("Nuit #1")
        rule.onNodeWithText("Nuit #1").performClick()
        app.waitForText("REPLAY - NUIT #1")
        // Night 1 sends 6 + 4 × 1 = 10 shamblers of 20 hp each, and each arrives by tick 30. The
        // turret's 12 damage a tick kills each one within two ticks of its arrival, so all 10 fall
        // within the 60 ticks.
        app.waitForText("TICK 60 / 60")
        rule.onNodeWithText("Tues : 10 / 10").assertExists()
        rule.onAllNodesWithText("abattu", substring = true).onFirst().assertExists()

        // The slider's value is a tick number: 10 moves the replay to tick 10.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(10f) }
        app.waitForText("TICK 10 / 60")
        rule.onNodeWithText("x1.0").performClick()
        app.waitForText("x2.0")
        // Restart, then pause at once: the tick goes back to 0 and stays there.
        val restart = rule.onNodeWithContentDescription("Recommencer").fetchSemanticsNode().boundsInRoot.center
        val play = rule.onNodeWithContentDescription("Lecture").fetchSemanticsNode().boundsInRoot.center
        // Both taps go into one touch input, so the pause lands before the restarted replay can
        // move on.
        rule.onRoot().performTouchInput { click(restart); click(play) }
        app.advance(2_000)
        rule.onNodeWithText("TICK 0 / 60").assertExists()
        rule.onNodeWithContentDescription("Lecture").performClick()
        app.waitForText("TICK 60 / 60")

        rule.onNodeWithContentDescription("Retour").performClick()
        app.waitForText("CONSTRUIRE")
    }

    /** The stand-in refuses a night that isn't the player's: the replay holds the error it shows. */
    @Test
    fun nightOfAnotherPlayerGivesTheError() {
        StandInServer.ensureStarted()
        val name = "x" + System.nanoTime()
        runBlocking { ApiClient.authRepository.signup(name, "$name@test.example", "password1") }
        val vm = ReplayViewModel.Factory(ApiClient.nightService).create(ReplayViewModel::class.java)
        vm.load(999_999)
        // The loop runs up to 200 rounds. While the state is loading, the sleep gives the request
        // time off the main thread, and idling the main looper delivers its result.
        repeat(200) {
            if (vm.state.value.isLoading) Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The server answers 404 alike for an unknown id and for another city's night. The message
        // kept here is the HTTP status line, not the JSON error text.
        assertEquals("HTTP 404 Not Found", vm.state.value.error)
        assertNull(vm.state.value.night)
    }
}
