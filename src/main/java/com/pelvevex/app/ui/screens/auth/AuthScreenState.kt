package com.pelvevex.app.ui.screens.auth

import com.pelvevex.app.api.model.User

/**
 * État global de l'écran.
 */
sealed interface AuthScreenState {
    /** En attente d'une action utilisateur */
    data object Idle : AuthScreenState

    /** Appel réseau en cours */
    data object Submitting : AuthScreenState

    /** Authentification (login ou signup) réussie */
    data class Success(val user: User) : AuthScreenState

    /** Erreur à afficher (validation du form, serveur ou réseau) */
    data class Error(val message: String, val code: Int = -1) : AuthScreenState
}
