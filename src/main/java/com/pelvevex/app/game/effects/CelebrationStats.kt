package com.pelvevex.app.game.effects

/** Stats affichées sur l'overlay de célébration. Tous à zéro par défaut. */
data class CelebrationStats(
    val zombiesKilled: Int = 0,
    val xpEarned: Int = 0,
    val resourcesLooted: Int = 0,
    val survivors: Int = 0
)
