/*
 * Supplies the replay route's content: it reads the nightId argument and passes it to ReplayScreen
 * with the shared night service and a back callback.
 */
package com.pelvevex.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelvevex.app.api.ApiClient
import com.pelvevex.app.game.replay.ReplayScreen

internal fun replayDestination(
    navController: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStack ->
    val nightId = backStack.arguments?.getInt("nightId") ?: 0
    val service = ApiClient.nightService

    val onBack = remember(navController) {
        { navController.popBackStack(); Unit }
    }

    ReplayScreen(nightId, service, onBack)
}
