/*
 * Holds one decoded snapshot of a city's state, its buildings and recent nights, filled from JSON
 * by kotlinx.serialization.
 */
package com.pelvevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * Only user and city lack defaults, so decoding fails when either is absent; the snake_case
 * property names are used directly as JSON keys.
 */
@Serializable
data class CityState(
    val ok: Boolean = true,
    val now: String? = null,
    val user: User,
    val city: City,
    val hq_level: Int = 1,
    val buildings: List<Building> = emptyList(),
    val building_types: List<BuildingType> = emptyList(),
    val recent_nights: List<Night> = emptyList(),
    val config: GameConfig = GameConfig(),
)
