/*
 * Describes one city's night as decoded from JSON, keeping horde and replay as raw JSON trees.
 */
package com.pelvevex.app.api.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Property names match snake_case JSON keys; fields without defaults, such as id and result, must
 * be present or decoding fails.
 */
@Serializable
data class NightReplay(
    val id: Int,
    val city_id: Int,
    val night_number: Int,
    val started_at: String,
    val ended_at: String? = null,
    val result: String,
    val horde_size: Int,
    val zombies_killed: Int = 0,
    val buildings_damaged: Int = 0,
    val buildings_destroyed: Int = 0,
    val xp_gained: Int = 0,
    val seed: Long = 0,
    val resources_lost_wood: Int = 0,
    val resources_lost_metal: Int = 0,
    val resources_lost_stone: Int = 0,
    val resources_lost_food: Int = 0,
    val horde: JsonElement? = null,
    val replay: JsonElement? = null
)
