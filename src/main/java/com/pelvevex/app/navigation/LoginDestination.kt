/*
 * Supplies the login route's content, giving LoginScreen remembered callbacks that go to the game
 * on success or open signup.
 */
package com.pelvevex.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelvevex.app.ui.screens.auth.LoginScreen

internal fun loginDestination(
    navController: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val onLoginSuccess = remember(navController) {
        {
            navController.navigate(Screen.Game.route) {
                // Together with launchSingleTop, this leaves a single game entry with no login
                // screen under it.
                popUpTo(Screen.Login.route) { inclusive = true }
                launchSingleTop = true
            }
        }
    }
    val onNavigateSignup = remember(navController) {
        { navController.navigate(Screen.Signup.route) }
    }

    LoginScreen(onLoginSuccess, onNavigateSignup)
}
