package com.pelvevex.app

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.pelvevex.app.api.ApiClient
import com.pelvevex.app.game.replay.ReplayViewModel
import java.time.Duration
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

    /** Moves the main looper (the game's polls, the replay's playback) and the frame clock. */
    private fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.mainClock.advanceTimeBy(ms)
    }

    private fun waitForText(text: String) {
        repeat(200) {
            if (rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()) return
            advance(100)
        }
        rule.onNodeWithText(text).assertExists()
    }

    @Test
    fun aFoughtNightOpensItsReplayWhichPlaysPausesSeeksAndGoesBack() {
        StandInServer.ensureStarted()
        val name = "r" + System.nanoTime()
        // ApiClient outlives each test in this JVM: a new start begins signed out.
        runBlocking { ApiClient.authRepository.logout() }
        rule.mainClock.advanceTimeBy(2_000)
        rule.waitUntil(10_000) { rule.onAllNodesWithText("PAS ENCORE DE COMPTE ? INSCRIS-TOI").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("PAS ENCORE DE COMPTE ? INSCRIS-TOI").performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("CREER MON BASTION").fetchSemanticsNodes().isNotEmpty() }
        val fields = rule.onAllNodes(hasSetTextAction())
        listOf(name, "$name@test.example", "password1", "password1").forEachIndexed { i, text -> fields[i].performTextInput(text) }
        rule.onNodeWithText("CREER MON BASTION").performScrollTo()
        // The game screen and the replay's canvas animate every frame: the test moves the clocks itself.
        rule.mainClock.autoAdvance = false
        val signedUpAt = System.currentTimeMillis()
        rule.onNodeWithText("CREER MON BASTION").performClick()
        waitForText("400") // the city's wood
        // A turret stands by the first night (30 s after signing up), so the night has kills.
        runBlocking { ApiClient.gameRepository.placeBuilding("mg_turret", 12, 9) }
        Thread.sleep((signedUpAt + 31_000 - System.currentTimeMillis()).coerceAtLeast(0))
        advance(21_000) // the game polls the stand-in again
        waitForText("CONTINUER") // the night survived, celebrated
        rule.onNodeWithText("CONTINUER").performClick()

        rule.onNodeWithText("NUITS").performClick()
        waitForText("Nuit #1")
        rule.onNodeWithText("Nuit #1").performClick()
        waitForText("REPLAY - NUIT #1")
        waitForText("TICK 60 / 60")
        rule.onNodeWithText("Tues : 10 / 10").assertExists()
        rule.onAllNodesWithText("abattu", substring = true).onFirst().assertExists()

        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(10f) }
        waitForText("TICK 10 / 60")
        rule.onNodeWithText("x1.0").performClick()
        waitForText("x2.0")
        // Restart, then pause at once: the tick goes back to 0 and stays there.
        val restart = rule.onNodeWithContentDescription("Recommencer").fetchSemanticsNode().boundsInRoot.center
        val play = rule.onNodeWithContentDescription("Lecture").fetchSemanticsNode().boundsInRoot.center
        rule.onRoot().performTouchInput { click(restart); click(play) }
        advance(2_000)
        rule.onNodeWithText("TICK 0 / 60").assertExists()
        rule.onNodeWithContentDescription("Lecture").performClick()
        waitForText("TICK 60 / 60")

        rule.onNodeWithContentDescription("Retour").performClick()
        waitForText("CONSTRUIRE")
    }

    /** The stand-in refuses a night that isn't the player's: the replay holds the error it shows. */
    @Test
    fun nightOfAnotherPlayerGivesTheError() {
        StandInServer.ensureStarted()
        val name = "x" + System.nanoTime()
        runBlocking { ApiClient.authRepository.signup(name, "$name@test.example", "password1") }
        val vm = ReplayViewModel.Factory(ApiClient.nightService).create(ReplayViewModel::class.java)
        vm.load(999_999)
        repeat(200) {
            if (vm.state.value.isLoading) Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("HTTP 404 Not Found", vm.state.value.error)
        assertNull(vm.state.value.night)
    }
}
