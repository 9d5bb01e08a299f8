package com.pelvevex.app

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.pelvevex.app.api.ApiClient
import com.pelvevex.app.game.replay.ReplayViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 9, the night replay, from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ReplayTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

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
