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
    val nav = navController
    val onSignupSuccess = remember(nav) {
        {
            nav.navigate(Screen.Game.route) {
                // Signup sits above Login, so popping Login inclusively clears both auth screens.
                popUpTo(Screen.Login.route) { inclusive = true }
                // Prevents a second Game entry if Game is already on top.
                launchSingleTop = true
            }
            Unit
        }
    }
    val onNavigateLogin = remember(nav) {
        { nav.popBackStack(); Unit }
    }

    SignupScreen(onSignupSuccess, onNavigateLogin)
}
