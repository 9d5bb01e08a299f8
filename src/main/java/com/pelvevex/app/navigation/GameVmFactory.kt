/*
 * Builds GameViewModel on ApiClient's shared game repository.
 */
package com.pelvevex.app.navigation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvevex.app.api.ApiClient
import com.pelvevex.app.game.GameViewModel

/** Builds GameViewModel on the repository that [ApiClient] provides. */
internal class GameVmFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Passes only for GameViewModel or a supertype, so the cast below holds; any other class
        // throws IllegalArgumentException.
        require(modelClass.isAssignableFrom(GameViewModel::class.java)) { "Unknown VM class: $modelClass" }
        return GameViewModel(ApiClient.gameRepository) as T
    }
}
