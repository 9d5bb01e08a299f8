package com.pelvevex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs the app from MainActivity under Robolectric against the stand-in server for app.seconds
 * (default 60), printing the screen's text whenever it changes. Started by the README's run
 * command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        StandInServer.ensureStarted()
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("app.seconds") ?: "60").toLong()
        var last = ""
        while (System.currentTimeMillis() < end) {
            rule.mainClock.advanceTimeBy(500)
            Thread.sleep(500)
            val screen = rule.onRoot(useUnmergedTree = true).printToString()
            if (screen != last) println("---- screen ----\n$screen").also { last = screen }
        }
    }
}
