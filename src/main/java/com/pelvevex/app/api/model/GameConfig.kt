package com.pelvevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * Server timing: the night's length and the production tick, in seconds.
 */
@Serializable
data class GameConfig(
    val night_seconds: Int = 15 * 60,
    val tick_seconds: Int = 300,
)
