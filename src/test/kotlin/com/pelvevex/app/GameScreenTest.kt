package com.pelvevex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.pelvevex.app.audio.AudioController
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

    private val app = AppDriver(rule)

    @Before
    fun signUpAndOpenGame() {
        app.startSignedOut()
        app.signUp("g" + System.nanoTime() % 1_000_000_000)
        app.waitForText("NUIT")
    }

    /** The AudioController outlives the test in this JVM: its ambience and countdown start over. */
    @After
    fun stopAmbience() {
        AudioController.getOrNull()?.stopAmbient()
    }

    private fun draw(): CountingCanvas = CountingCanvas().also { app.gameView().draw(it) }

    /** Lets the game poll the stand-in again (its loop waits 20 s on the main looper's clock). */
    private fun poll() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        rule.waitForIdle()
    }

    @Test
    fun cityShowsHeaderResourcesAndBoard() {
        for (text in listOf("NUIT", "HQ", "BOIS", "400", "METAL", "150", "PIERRE", "300", "BOUFFE", "200")) {
            app.waitForText(text)
        }
        val drawn = draw()
        assertEquals("one sprite for the HQ", 1, drawn.sprites)
        assertTrue("grid cells", drawn.paths >= 400)
        assertTrue("decor and citizens", drawn.matrixBitmaps > 8)
        // The board stays inside its own bounds, below the header.
        assertEquals(with(app.gameView()) { RectF(0f, 0f, width.toFloat(), height.toFloat()) }, drawn.clip)
    }

    @Test
    fun buildTwoBuildingsRefuseAnOccupiedCellAndCancel() {
        app.startPlacing("Sawmill")
        app.tapCell(2, 2)
        app.waitForText("370")
        app.startPlacing("Quarry")
        app.tapCell(4, 2)
        app.waitForText("330")
        assertEquals(3, draw().sprites)

        // The HQ stands on (9, 9): the stand-in refuses, placing goes on and the city stays.
        app.startPlacing("Wall")
        app.tapCell(9, 9)
        Thread.sleep(1_000)
        poll()
        rule.onNodeWithText("280").assertExists()
        rule.onNodeWithText("// PLACEMENT").assertExists()
        val drawn = draw()
        assertEquals(3, drawn.sprites)
        assertTrue("the hovered footprint shows blocked", Color.rgb(168, 30, 30) in drawn.pathColors)

        rule.onNodeWithContentDescription("Annuler").performClick()
        rule.waitUntil(5_000) { app.advance(); !app.shows("WALL") }
    }

    @Test
    fun upgradeRaisesTheLevelOnceConstructionEnds() {
        app.startPlacing("Wall")
        app.tapCell(3, 3)
        app.waitForText("270")
        Thread.sleep(5_500)
        poll()

        app.tapCell(3, 3)
        app.waitForText("NIVEAU 1 / 10")
        rule.onNodeWithText("AMELIORER").performClick()
        app.waitForText("210")
        Thread.sleep(10_500)
        poll()

        app.tapCell(3, 3)
        app.waitForText("NIVEAU 2 / 10")
        rule.onNodeWithContentDescription("Fermer").performClick()
        rule.waitUntil(5_000) { app.advance(); !app.shows("NIVEAU 2 / 10") }
    }

    @Test
    fun menuSheetMuteAndVolumeReachAudioController() {
        val audio = AudioController.get()
        audio.setMuted(false)
        rule.onNodeWithText("MENU").performClick()
        app.waitForText("Volume")
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
        rule.onNode(isToggleable()).performClick()
        app.advance()
        assertEquals(0.3f, audio.volume.value, 0.01f)
        assertTrue(audio.muted.value)
        // The engine outlives the test in this JVM.
        audio.setMuted(false)
        audio.setVolume(0.6f)
    }

    @Test
    fun nightComesTheHordeWalksAndASurvivedNightIsCelebrated() {
        app.waitForText("NUIT IMMINENTE")
        // By day the board draws at most 48 decor pieces and 8 citizens; the horde adds its zombies.
        assertTrue("the horde on the board", draw().matrixBitmaps > 56)
        app.startPlacing("MG Turret")
        app.tapCell(12, 9)
        app.waitForText("110")
        Thread.sleep(30_000)
        poll()
        app.waitForText("VICTOIRE")
        // REJOUER opens the night just fought.
        rule.onNodeWithText("REJOUER").performClick()
        app.waitForText("REPLAY - NUIT #1")
    }
}
