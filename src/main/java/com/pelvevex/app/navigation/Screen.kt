/*
 * Defines navigation destinations as route strings, plus helpers that build concrete paths.
 */
package com.pelvevex.app.navigation

sealed class Screen(val route: String) {
    data object Splash : Screen("splash")
    data object Login : Screen("login")
    data object Signup : Screen("signup")
    data object Game : Screen("game")
    data object Replay : Screen("replay/{nightId}") {
        fun withId(nightId: Int) = "replay/$nightId"
    }
    /**
     * Appends each arg as its own segment: Game.withArgs("7") gives "game/7".
     */
    fun withArgs(vararg args: String) = buildString {
        append(route)
        args.forEach { append("/$it") }
    }
}
