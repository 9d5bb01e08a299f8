/*
 * Walks a new player through the tutorial's seven steps, or skips it at the first card. It then
 * checks that the outcome is stored, so that a later player on the same install sees no card. Each
 * test first clears the tutorial's DataStore, which earlier tests in this JVM may have left set.
 */
package com.pelvevex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import com.pelvevex.app.audio.AudioController
import com.pelvevex.app.game.tutorial.TutorialController.Companion.tutorialDataStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 12 from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class TutorialTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(rule)

    @Before
    fun freshInstall() {
        runBlocking { rule.activity.tutorialDataStore.edit { it.clear() } }
        app.startSignedOut()
    }

    @After
    fun stopAmbience() {
        AudioController.getOrNull()?.stopAmbient()
    }

    /** The card shows whole on the screen, below [above] when given (the element its step points at). */
    private fun assertCardShown(label: String, above: String? = null) {
        val top = rule.onNodeWithText(label).fetchSemanticsNode().positionInRoot.y
        assertTrue(top >= (above?.let { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.bottom } ?: 0f))
        val skip = rule.onNodeWithText("PASSER").fetchSemanticsNode()
        // The skip button's bottom edge must not pass the root's height, so the whole card fits on
        // the screen.
        assertTrue(skip.positionInRoot.y + skip.size.height <= rule.onRoot().fetchSemanticsNode().size.height)
    }

    private fun signUp() {
        app.signUp("t" + System.nanoTime() % 1_000_000_000)
        app.waitForText("CONSTRUIRE")
    }

    /** A new game screen reads the saved flag: no step shows again. */
    private fun assertNotShownToANewPlayer() {
        app.logOut()
        signUp()
        // Gives the new game screen twenty rounds of app time and about a second of real time
        // before checking that the welcome card stayed away.
        repeat(20) { app.advance(); Thread.sleep(50) }
        assertTrue(!app.shows("Bienvenue, commandant"))
    }

    @Test
    fun firstGameFollowsThePlayerToTheEndAndStaysDone() {
        signUp()
        app.waitForText("Bienvenue, commandant")
        rule.onNodeWithText("COMMENCER").performClick()
        app.waitForText("Construis une scierie")
        app.startPlacing("Sawmill")
        app.tapCell(2, 2)
        app.waitForText("Touche une case libre du terrain.")
        assertCardShown("ETAPE 2/7")
        // The step waits for the construction to end, then for a production tick.
        app.waitForText("Production")
        // Step 3's card must sit below the BOIS resource it points at.
        assertCardShown("ETAPE 3/7", above = "BOIS")
        app.waitForText("Améliore la scierie")
        // The sawmill at (2, 2) has finished building by now, so tapping it opens its sheet with
        // AMELIORER.
        app.tapCell(2, 2)
        app.waitForText("AMELIORER")
        rule.onNodeWithText("AMELIORER").performClick()
        app.waitForText("Construis un mur")
        app.startPlacing("Wall")
        // The wall goes at (4, 2), a cell the 1 × 1 sawmill at (2, 2) does not cover.
        app.tapCell(4, 2)
        app.waitForText("La nuit approche")
        app.waitForText("Prêt pour la nuit")
        rule.onNodeWithText("TERMINER").performClick()
        rule.waitUntil(10_000) { app.advance(); !app.shows("Prêt pour la nuit") }

        assertNotShownToANewPlayer()
    }

    @Test
    fun skippedTutorialDoesNotComeBack() {
        signUp()
        app.waitForText("Bienvenue, commandant")
        rule.onNodeWithText("PASSER").performClick()
        rule.waitUntil(10_000) { app.advance(); !app.shows("Bienvenue, commandant") }
        assertNotShownToANewPlayer()
    }
}
