/*
 * Checks under Robolectric that the splash gives way to the login form and that the form accepts
 * typed text.
 */
package com.pelvevex.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun splashGivesWayToLoginForm() {
        rule.onNodeWithText("PELVEVEX").assertIsDisplayed()
        // Moves the test clock 2 s past the splash.
        rule.mainClock.advanceTimeBy(2_000)
        // Polls for up to 5 s until the login form's heading appears.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("REJOINS LE COMBAT").fetchSemanticsNodes().isNotEmpty() }
        // Types into the first editable field.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("vespasien")
        // The typed text must now show on screen.
        rule.onNodeWithText("vespasien").assertIsDisplayed()
    }
}
