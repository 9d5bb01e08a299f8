package com.pelvevex.app

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import com.pelvevex.app.api.ApiClient
import com.pelvevex.app.audio.AudioController
import com.pelvevex.app.game.GameView
import com.pelvevex.app.game.IsometricRenderer
import com.pelvevex.app.game.tutorial.TutorialController.Companion.tutorialDataStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 12 from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class TutorialTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun freshInstall() {
        StandInServer.ensureStarted()
        runBlocking {
            ApiClient.authRepository.logout()
            rule.activity.tutorialDataStore.edit { it.clear() }
        }
        rule.mainClock.advanceTimeBy(2_000)
    }

    @After
    fun stopAmbience() {
        AudioController.getOrNull()?.stopAmbient()
    }

    private fun advance() {
        rule.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitForText(text: String, timeoutMs: Long = 30_000) = rule.waitUntil(timeoutMs) { advance(); shows(text) }

    /** The card shows whole on the screen, below [above] when given (the element its step points at). */
    private fun assertCardShown(label: String, above: String? = null) {
        val top = rule.onNodeWithText(label).fetchSemanticsNode().positionInRoot.y
        assertTrue(top >= (above?.let { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.bottom } ?: 0f))
        val skip = rule.onNodeWithText("PASSER").fetchSemanticsNode()
        assertTrue(skip.positionInRoot.y + skip.size.height <= rule.onRoot().fetchSemanticsNode().size.height)
    }

    private fun signUp() {
        val name = "t" + System.nanoTime() % 1_000_000_000
        waitForText("PAS ENCORE DE COMPTE ? INSCRIS-TOI")
        rule.onNodeWithText("PAS ENCORE DE COMPTE ? INSCRIS-TOI").performScrollTo().performClick()
        waitForText("CREER MON BASTION")
        listOf(name, "$name@bastion.fr", "secret123", "secret123").forEachIndexed { i, text ->
            rule.onAllNodes(hasSetTextAction())[i].performTextInput(text)
        }
        rule.onNodeWithText("CREER MON BASTION").performScrollTo()
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("CREER MON BASTION").performClick()
        waitForText("CONSTRUIRE")
    }

    private fun tapCell(x: Int, y: Int) {
        fun find(v: View): GameView? = v as? GameView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val v = find(rule.activity.window.decorView)!!
        val p = IsometricRenderer.gridToScreen(x + 0.5f, y + 0.5f, v.offsetX, v.offsetY, v.zoom)
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, p.x, p.y, 0))
        }
    }

    private fun build(typeName: String, index: Int, x: Int, y: Int) {
        rule.onNodeWithText("CONSTRUIRE").performClick()
        waitForText("Necropolis HQ")
        rule.onNode(hasScrollToIndexAction()).performSemanticsAction(SemanticsActions.ScrollToIndex) { it(index) }
        waitForText(typeName)
        rule.onNodeWithText(typeName).performClick()
        waitForText(typeName.uppercase())
        tapCell(x, y)
    }

    /** A new game screen reads the saved flag: no step shows again. */
    private fun assertNotShownToANewPlayer() {
        rule.onNodeWithText("MENU").performClick()
        waitForText("DECONNEXION")
        rule.onNodeWithText("DECONNEXION").performClick()
        waitForText("REJOINS LE COMBAT")
        rule.mainClock.autoAdvance = true
        signUp()
        repeat(20) { advance(); Thread.sleep(50) }
        assertTrue(!shows("Bienvenue, commandant"))
    }

    @Test
    fun firstGameFollowsThePlayerToTheEndAndStaysDone() {
        signUp()
        waitForText("Bienvenue, commandant")
        rule.onNodeWithText("COMMENCER").performClick()
        waitForText("Construis une scierie")
        build("Sawmill", 1, 2, 2)
        waitForText("Touche une case libre du terrain.")
        assertCardShown("ETAPE 2/7")
        // The step waits for the construction to end, then for a production tick.
        waitForText("Production")
        assertCardShown("ETAPE 3/7", above = "BOIS")
        waitForText("Améliore la scierie")
        tapCell(2, 2)
        waitForText("AMELIORER")
        rule.onNodeWithText("AMELIORER").performClick()
        waitForText("Construis un mur")
        build("Wall", 5, 4, 2)
        waitForText("La nuit approche")
        waitForText("Prêt pour la nuit")
        rule.onNodeWithText("TERMINER").performClick()
        rule.waitUntil(10_000) { advance(); !shows("Prêt pour la nuit") }

        assertNotShownToANewPlayer()
    }

    @Test
    fun skippedTutorialDoesNotComeBack() {
        signUp()
        waitForText("Bienvenue, commandant")
        rule.onNodeWithText("PASSER").performClick()
        rule.waitUntil(10_000) { advance(); !shows("Bienvenue, commandant") }
        assertNotShownToANewPlayer()
    }
}
