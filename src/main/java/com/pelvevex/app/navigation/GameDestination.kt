/*
 * Builds the game route's content: it creates a GameViewModel through GameVmFactory, scoped to the
 * current ViewModelStoreOwner, and gives GameScreen two remembered callbacks. Logout runs the auth
 * logout and the game reset, then goes to login and drops the game entry from the back stack.
 * Viewing a replay pushes the replay route for the given id.
 */
package com.pelvevex.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelvevex.app.api.ApiClient
import com.pelvevex.app.game.GameScreen
import com.pelvevex.app.game.GameViewModel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal fun gameDestination(
    navController: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val factory: ViewModelProvider.Factory = GameVmFactory()

    // Resolve the store owner explicitly so the factory receives its default creation extras.
    val storeOwner = LocalViewModelStoreOwner.current
    if (storeOwner == null) {
        // Fail here, because viewModel needs a concrete owner to store the instance in and look it
        // up from.
        error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    }
    val extras = if (storeOwner is HasDefaultViewModelProviderFactory)
        storeOwner.defaultViewModelCreationExtras
    else
        CreationExtras.Empty
    val vm: GameViewModel = viewModel(GameViewModel::class, storeOwner, null, factory, extras)

    val onLogout = remember(navController) {
        {
            // The steps run one after another inside the launched coroutine, so navigation comes
            // after both repository calls.
            MainScope().launch {
                ApiClient.authRepository.logout()
                ApiClient.gameRepository.reset()
                navController.navigate(Screen.Login.route) {
                    // Popping Game inclusively means Back on the login screen cannot return to the
                    // game.
                    popUpTo(Screen.Game.route) { inclusive = true }
                }
            }
            // Makes the lambda return Unit, not the Job from launch.
            Unit
        }
    }
    val onViewReplay = remember(navController) {
        { id: Int -> navController.navigate(Screen.Replay.withId(id)) }
    }

    GameScreen(vm, onLogout, onViewReplay)
}
