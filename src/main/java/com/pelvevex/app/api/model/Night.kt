/*
 * Describes one night of a city as a serializable record of its timing, outcome, damage, resources
 * lost and xp.
 */
package com.pelvevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * Decoding needs only id, city_id, night_number and started_at; any other missing field takes its
 * default, such as result "pending" and zero counts.
 */
@Serializable
data class Night(
    val id: Int,
    val city_id: Int,
    val night_number: Int,
    val started_at: String,
    val started_at_iso: String? = null,
    val ended_at: String? = null,
    val result: String = "pending",
    val horde_size: Int = 0,
    val zombies_killed: Int = 0,
    val buildings_damaged: Int = 0,
    val buildings_destroyed: Int = 0,
    val resources_lost_wood: Int = 0,
    val resources_lost_metal: Int = 0,
    val resources_lost_stone: Int = 0,
    val resources_lost_food: Int = 0,
    val xp_gained: Int = 0,
    val seed: Long = 0L,
    val created_at: String? = null
)
