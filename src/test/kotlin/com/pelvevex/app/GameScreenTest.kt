package com.pelvevex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.pelvevex.app.api.ApiClient
import com.pelvevex.app.audio.AudioController
import com.pelvevex.app.game.GameView
import com.pelvevex.app.game.IsometricRenderer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * Jobs 5 to 7 and 10 and the menu sheet of job 11, from MainActivity against the stand-in server
 * (a night every 30 s).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class GameScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Counts what GameView draws: each building's sprite base, grid cells, decor and citizens. */
    private class CountingCanvas : Canvas(Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888)) {
        var sprites = 0
        var paths = 0
        var matrixBitmaps = 0
        val pathColors = mutableListOf<Int>()
        var clip: RectF? = null
        override fun clipRect(left: Float, top: Float, right: Float, bottom: Float): Boolean {
            if (clip == null) clip = RectF(left, top, right, bottom)
            return super.clipRect(left, top, right, bottom)
        }
        override fun drawBitmap(bitmap: Bitmap, left: Float, top: Float, paint: Paint?) { sprites++ }
        override fun drawBitmap(bitmap: Bitmap, matrix: Matrix, paint: Paint?) { matrixBitmaps++ }
        override fun drawPath(path: Path, paint: Paint) { paths++; pathColors += paint.color }
    }

    @Before
    fun signUpAndOpenGame() {
        StandInServer.ensureStarted()
        val name = "g" + System.nanoTime()
        // ApiClient outlives each test in this JVM: a new start begins signed out.
        runBlocking { ApiClient.authRepository.logout() }
        rule.mainClock.advanceTimeBy(2_000)
        waitForText("PAS ENCORE DE COMPTE ? INSCRIS-TOI")
        rule.onNodeWithText("PAS ENCORE DE COMPTE ? INSCRIS-TOI").performScrollTo().performClick()
        waitForText("CREER MON BASTION")
        val fields = rule.onAllNodes(hasSetTextAction())
        listOf(name, "$name@test.example", "password1", "password1").forEachIndexed { i, text ->
            fields[i].performTextInput(text)
        }
        rule.onNodeWithText("CREER MON BASTION").performScrollTo()
        // The game screen animates every frame, so from here the test moves the frame clock itself.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("CREER MON BASTION").performClick()
        waitForText("NUIT")
    }

    /** The AudioController outlives the test in this JVM: its ambience and countdown start over. */
    @After
    fun stopAmbience() {
        AudioController.getOrNull()?.stopAmbient()
    }

    /** Moves the frame clock and the main looper's clock (the game's loops and retries) together. */
    private fun advance() {
        rule.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun waitForText(text: String, timeoutMs: Long = 20_000) =
        rule.waitUntil(timeoutMs) {
            advance()
            rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        }

    private fun gameView(): GameView {
        fun find(v: View): GameView? = v as? GameView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(rule.activity.window.decorView)!!
    }

    private fun draw(): CountingCanvas = CountingCanvas().also { gameView().draw(it) }

    private fun tapCell(x: Int, y: Int) {
        val v = gameView()
        val p = IsometricRenderer.gridToScreen(x + 0.5f, y + 0.5f, v.offsetX, v.offsetY, v.zoom)
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, p.x, p.y, 0))
        }
    }

    /** Lets the game poll the stand-in again (its loop waits 20 s on the main looper's clock). */
    private fun poll() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        rule.waitForIdle()
    }

    private fun startPlacing(typeName: String) {
        rule.onNodeWithText("CONSTRUIRE").performClick()
        waitForText("Necropolis HQ")
        // The stand-in lists hq, sawmill, quarry, mine, farm, wall, mg_turret.
        val index = listOf("Necropolis HQ", "Sawmill", "Quarry", "Mine", "Farm", "Wall", "MG Turret").indexOf(typeName)
        rule.onNode(hasScrollToIndexAction()).performSemanticsAction(SemanticsActions.ScrollToIndex) { it(index) }
        waitForText(typeName)
        rule.onNodeWithText(typeName).performClick()
        waitForText(typeName.uppercase())
    }

    @Test
    fun cityShowsHeaderResourcesAndBoard() {
        for (text in listOf("NUIT", "HQ", "BOIS", "400", "METAL", "150", "PIERRE", "300", "BOUFFE", "200")) {
            waitForText(text)
        }
        val drawn = draw()
        assertEquals("one sprite for the HQ", 1, drawn.sprites)
        assertTrue("grid cells", drawn.paths >= 400)
        assertTrue("decor and citizens", drawn.matrixBitmaps > 8)
        // The board stays inside its own bounds, below the header.
        assertEquals(RectF(0f, 0f, gameView().width.toFloat(), gameView().height.toFloat()), drawn.clip)
    }

    @Test
    fun buildTwoBuildingsRefuseAnOccupiedCellAndCancel() {
        startPlacing("Sawmill")
        tapCell(2, 2)
        waitForText("370")
        startPlacing("Quarry")
        tapCell(4, 2)
        waitForText("330")
        assertEquals(3, draw().sprites)

        // The HQ stands on (9, 9): the stand-in refuses, placing goes on and the city stays.
        startPlacing("Wall")
        tapCell(9, 9)
        Thread.sleep(1_000)
        poll()
        rule.onNodeWithText("280").assertExists()
        rule.onNodeWithText("// PLACEMENT").assertExists()
        val drawn = draw()
        assertEquals(3, drawn.sprites)
        assertTrue("the hovered footprint shows blocked", Color.rgb(168, 30, 30) in drawn.pathColors)

        rule.onNodeWithContentDescription("Annuler").performClick()
        rule.waitUntil(5_000) {
            advance()
            rule.onAllNodesWithText("WALL").fetchSemanticsNodes().isEmpty()
        }
    }

    @Test
    fun upgradeRaisesTheLevelOnceConstructionEnds() {
        startPlacing("Wall")
        tapCell(3, 3)
        waitForText("270")
        Thread.sleep(5_500)
        poll()

        tapCell(3, 3)
        waitForText("NIVEAU 1 / 10")
        rule.onNodeWithText("AMELIORER").performClick()
        waitForText("210")
        Thread.sleep(10_500)
        poll()

        tapCell(3, 3)
        waitForText("NIVEAU 2 / 10")
        rule.onNodeWithContentDescription("Fermer").performClick()
        rule.waitUntil(5_000) {
            advance()
            rule.onAllNodesWithText("NIVEAU 2 / 10").fetchSemanticsNodes().isEmpty()
        }
    }

    @Test
    fun menuSheetMuteAndVolumeReachAudioController() {
        val audio = AudioController.get()
        audio.setMuted(false)
        rule.onNodeWithText("MENU").performClick()
        waitForText("Volume")
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
        rule.onNode(isToggleable()).performClick()
        advance()
        assertEquals(0.3f, audio.volume.value, 0.01f)
        assertTrue(audio.muted.value)
        // The engine outlives the test in this JVM.
        audio.setMuted(false)
        audio.setVolume(0.6f)
    }

    @Test
    fun nightComesTheHordeWalksAndASurvivedNightIsCelebrated() {
        waitForText("NUIT IMMINENTE")
        // By day the board draws at most 48 decor pieces and 8 citizens; the horde adds its zombies.
        assertTrue("the horde on the board", draw().matrixBitmaps > 56)
        startPlacing("MG Turret")
        tapCell(12, 9)
        waitForText("110")
        Thread.sleep(30_000)
        poll()
        waitForText("VICTOIRE")
        // REJOUER opens the night just fought.
        rule.onNodeWithText("REJOUER").performClick()
        waitForText("REPLAY - NUIT #1")
    }
}
