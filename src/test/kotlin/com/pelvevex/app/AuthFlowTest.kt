package com.pelvevex.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.pelvevex.app.api.ApiClient
import kotlinx.coroutines.runBlocking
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

    private val name = "u" + System.nanoTime() % 1_000_000_000

    @Before
    fun toLogin() {
        StandInServer.ensureStarted()
        // ApiClient outlives each test in this JVM: a new start begins signed out.
        runBlocking { ApiClient.authRepository.logout() }
        rule.mainClock.advanceTimeBy(2_000)
        waitFor("REJOINS LE COMBAT")
    }

    private fun waitFor(text: String) = rule.waitUntil(20_000) {
        rule.mainClock.advanceTimeBy(100)
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun type(vararg values: String) = values.forEachIndexed { i, v ->
        rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(v)
    }

    /** The game screen animates every frame, so past a submit the test moves the frame clock itself. */
    private fun submit(text: String) {
        rule.onNodeWithText(text).performScrollTo()
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText(text).performClick()
    }

    private fun signUp(user: String, confirm: String = "secret123") {
        click("PAS ENCORE DE COMPTE ? INSCRIS-TOI")
        waitFor("REJOINS LA RESISTANCE")
        type(user, "$user@bastion.fr", "secret123", confirm)
        submit("CREER MON BASTION")
    }

    private fun logIn(login: String, password: String) {
        type(login, password)
        submit("ENTRER DANS LA NUIT")
    }

    private fun logOut() {
        rule.onNodeWithText("MENU").performClick()
        waitFor("DECONNEXION")
        rule.onNodeWithText("DECONNEXION").performClick()
        waitFor("REJOINS LE COMBAT")
        rule.mainClock.autoAdvance = true
    }

    @Test
    fun signUpChecksThenOpensTheGame() {
        signUp(name, confirm = "secret124")
        waitFor("Les mots de passe ne correspondent pas")
        rule.mainClock.autoAdvance = true
        click("DEJA RECRUTE ? CONNEXION")
        waitFor("REJOINS LE COMBAT")
        signUp(name)
        waitFor("CONSTRUIRE")
        logOut()
        signUp(name.uppercase())
        waitFor("Username already taken")
        rule.mainClock.autoAdvance = true
    }

    @Test
    fun logInShowsTheErrorsThenOpensTheGame() {
        signUp(name)
        waitFor("CONSTRUIRE")
        logOut()
        type("", "secret123")
        rule.onAllNodes(hasSetTextAction())[1].performImeAction()
        waitFor("Identifiant requis")
        logIn(name, "wrong-password")
        waitFor("Invalid login or password")
        rule.mainClock.autoAdvance = true
        logIn("$name@bastion.fr", "secret123")
        waitFor("CONSTRUIRE")
    }

    @Test
    fun logOutStaysOnLoginAfterANewStart() {
        signUp(name)
        waitFor("CONSTRUIRE")
        logOut()
        rule.activity.finish()
        ActivityScenario.launch(MainActivity::class.java)
        rule.mainClock.advanceTimeBy(2_000)
        waitFor("REJOINS LE COMBAT")
    }
}
