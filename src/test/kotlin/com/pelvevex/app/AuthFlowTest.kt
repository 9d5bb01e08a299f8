/*
 * Drives the sign-up and log-in screens through AppDriver, and each test starts signed out. It
 * checks the client-side checks (mismatched passwords, an empty name), the server's refusals, the
 * way into the game, and that a logout holds after a relaunch. Each test signs up under a fresh
 * name, because the game server runs once per test JVM and keeps its users in memory.
 */
package com.pelvevex.app

import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2 to 4 from MainActivity against the stand-in server; job 1 is SessionRestoreTest. */
@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app = AppDriver(rule)
    /**
     * The name is "u" plus up to nine digits from the clock, e.g. u483920117, so a name taken in
     * an earlier test is not reused.
     */
    private val name = "u" + System.nanoTime() % 1_000_000_000

    @Before
    fun toLogin() {
        app.startSignedOut()
    }

    @Test
    fun signUpChecksThenOpensTheGame() {
        app.signUp(name, confirm = "secret124")
        app.waitForText("Les mots de passe ne correspondent pas", substring = true)
        rule.mainClock.autoAdvance = true
        // The keyboard's Next moves from the name to the email.
        rule.onAllNodes(hasSetTextAction())[0].performClick().performImeAction()
        rule.onAllNodes(hasSetTextAction())[1].assertIsFocused()
        rule.onNodeWithText("DEJA RECRUTE ? CONNEXION").performScrollTo().performClick()
        app.waitForText("REJOINS LE COMBAT")
        app.signUp(name)
        app.waitForText("CONSTRUIRE")
        app.logOut()
        // The server compares usernames without regard to case, so the upper-cased name is refused
        // as already taken.
        app.signUp(name.uppercase())
        app.waitForText("Username already taken", substring = true)
        rule.mainClock.autoAdvance = true
    }

    @Test
    fun logInShowsTheErrorsThenOpensTheGame() {
        app.signUp(name)
        app.waitForText("CONSTRUIRE")
        app.logOut()
        // An empty name with a filled password, sent from the password field's keyboard action,
        // must raise the required-name error.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("")
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("secret123")
        rule.onAllNodes(hasSetTextAction())[1].performImeAction()
        app.waitForText("Identifiant requis", substring = true)
        app.submit("ENTRER DANS LA NUIT", name, "wrong-password")
        app.waitForText("Invalid login or password", substring = true)
        rule.mainClock.autoAdvance = true
        // The server matches the login against either the username or the email.
        app.submit("ENTRER DANS LA NUIT", "$name@bastion.fr", "secret123")
        app.waitForText("CONSTRUIRE")
    }

    @Test
    fun logOutStaysOnLoginAfterANewStart() {
        app.signUp(name)
        app.waitForText("CONSTRUIRE")
        app.logOut()
        // Ends this activity and launches a fresh one, which must come up logged out rather than
        // reopen the game.
        rule.activity.finish()
        ActivityScenario.launch(MainActivity::class.java)
        rule.mainClock.advanceTimeBy(2_000)
        app.waitForText("REJOINS LE COMBAT")
    }
}
