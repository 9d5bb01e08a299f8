/*
 * Supplies the signup route's content: success goes to the game, and the login link pops back to
 * the screen underneath.
 */
package com.pelvevex.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelvevex.app.ui.screens.auth.SignupScreen

internal fun signupDestination(
    navController: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val onSignupSuccess = remember(navController) {
        {
            navController.navigate(Screen.Game.route) {
                // Login is the pop target, so removing it inclusively also clears the signup entry
                // above it.
                popUpTo(Screen.Login.route) { inclusive = true }
                launchSingleTop = true
            }
        }
    }
    val onNavigateLogin = remember(navController) {
        { navController.popBackStack(); Unit }
    }

    SignupScreen(onSignupSuccess, onNavigateLogin)
}
