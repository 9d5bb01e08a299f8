/*
 * Hosts the whole Compose UI in one activity through a navigation graph that starts at the splash
 * route. The splash reports whether the user is authenticated and then moves to the game or to
 * login. Login, signup, game and replay take their content from factory functions that are given
 * the nav controller.
 */
package com.pelvevex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.pelvevex.app.navigation.Screen
import com.pelvevex.app.navigation.gameDestination
import com.pelvevex.app.navigation.loginDestination
import com.pelvevex.app.navigation.replayDestination
import com.pelvevex.app.navigation.signupDestination
import com.pelvevex.app.ui.screens.SplashScreen
import com.pelvevex.app.ui.theme.PelvevexTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PelvevexTheme {
                // The controller is remembered, so recomposition keeps the same back stack.
                val nav = rememberNavController()
                NavHost(navController = nav, startDestination = Screen.Splash.route) {
                    composable(Screen.Splash.route) {
                        SplashScreen { isAuthenticated ->
                            nav.navigate(if (isAuthenticated) Screen.Game.route else Screen.Login.route) {
                                // popUpTo with inclusive removes the splash itself from the back
                                // stack, so Back from game or login does not return to it.
                                popUpTo(Screen.Splash.route) { inclusive = true }
                            }
                        }
                    }
                    composable(Screen.Login.route, content = loginDestination(nav))
                    composable(Screen.Signup.route, content = signupDestination(nav))
                    composable(Screen.Game.route, content = gameDestination(nav))
                    composable(
                        Screen.Replay.route,
                        arguments = listOf(navArgument("nightId") { type = NavType.IntType }),
                        content = replayDestination(nav),
                    )
                }
            }
        }
    }
}
