package com.pelvevex.app

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.pelvevex.app.api.ApiClient
import com.pelvevex.app.game.GameView
import com.pelvevex.app.game.IsometricRenderer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * Drives MainActivity as a player does, for the tests that go past the login. The game screen
 * animates every frame, so from a submit on the test moves the frame clock itself.
 */
class AppDriver(private val rule: AndroidComposeTestRule<*, MainActivity>) {
    /** A new start against the stand-in with no saved session, up to the login form. */
    fun startSignedOut() {
        StandInServer.ensureStarted()
        // ApiClient outlives each test in this JVM: a new start begins signed out.
        runBlocking { ApiClient.authRepository.logout() }
        rule.mainClock.advanceTimeBy(2_000)
        waitForText("REJOINS LE COMBAT")
    }

    /** Moves the frame clock and the main looper's clock (the game's loops, polls and playback) together. */
    fun advance(ms: Long = 100) {
        rule.mainClock.advanceTimeBy(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 30_000) =
        rule.waitUntil(timeoutMs) { advance(); shows(text, substring) }

    /** Fills the form's fields in order, replacing what they hold, and submits it. */
    fun submit(button: String, vararg values: String) {
        values.forEachIndexed { i, v -> rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(v) }
        rule.onNodeWithText(button).performScrollTo()
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText(button).performClick()
    }

    /** From the login form through the sign-up form; the game opens unless a check refuses. */
    fun signUp(name: String, password: String = "secret123", confirm: String = password) {
        rule.onNodeWithText("PAS ENCORE DE COMPTE ? INSCRIS-TOI").performScrollTo().performClick()
        waitForText("CREER MON BASTION")
        submit("CREER MON BASTION", name, "$name@bastion.fr", password, confirm)
    }

    /** The menu sheet's logout, back to the login form. */
    fun logOut() {
        rule.onNodeWithText("MENU").performClick()
        waitForText("DECONNEXION")
        rule.onNodeWithText("DECONNEXION").performClick()
        waitForText("REJOINS LE COMBAT")
        rule.mainClock.autoAdvance = true
    }

    /** Opens the build sheet and picks [typeName]: placing begins. */
    fun startPlacing(typeName: String) {
        rule.onNodeWithText("CONSTRUIRE").performClick()
        waitForText("Necropolis HQ")
        // The stand-in lists hq, sawmill, quarry, mine, farm, wall, mg_turret.
        val index = listOf("Necropolis HQ", "Sawmill", "Quarry", "Mine", "Farm", "Wall", "MG Turret").indexOf(typeName)
        rule.onNode(hasScrollToIndexAction()).performSemanticsAction(SemanticsActions.ScrollToIndex) { it(index) }
        waitForText(typeName)
        rule.onNodeWithText(typeName).performClick()
        waitForText(typeName.uppercase())
    }

    fun gameView(): GameView = findGameView(rule.activity.window.decorView)!!

    /** A finger's tap on the board's cell (x, y). */
    fun tapCell(x: Int, y: Int) {
        val v = gameView()
        val p = IsometricRenderer.gridToScreen(x + 0.5f, y + 0.5f, v.offsetX, v.offsetY, v.zoom)
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, p.x, p.y, 0))
        }
    }
}

/** The board under [v], if a game screen shows. */
fun findGameView(v: View): GameView? = v as? GameView
    ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findGameView(g.getChildAt(it)) } }
