/*
 * Holds one city's state as a serializable value: owner, headquarters level, grid size, four
 * resource counts, and night, tick and shield timing, with several times kept both as text and as
 * a numeric timestamp.
 */
package com.pelvevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * The kotlinx serializer uses the property names as keys, underscores included. Only id, user_id
 * and name are required when decoding; any other missing field takes its default, so an absent
 * grid size becomes 20 by 20.
 */
@Serializable
data class City(
    val id: Int,
    val user_id: Int,
    val name: String,
    val hq_level: Int = 1,
    val grid_size_x: Int = 20,
    val grid_size_y: Int = 20,
    val wood: Int = 0,
    val metal: Int = 0,
    val stone: Int = 0,
    val food: Int = 0,
    val next_night_at: String? = null,
    val next_night_at_iso: String? = null,
    val next_night_at_ts: Long = 0,
    val last_night_at: String? = null,
    val last_tick_at: String? = null,
    val last_tick_at_iso: String? = null,
    val last_tick_at_ts: Long = 0,
    val night_number: Int = 0,
    val nights_survived: Int = 0,  // Nights this player has survived
    val shield_until: String? = null,  // Shield expires at this time
    val server_time_ts: Long = 0,
    val created_at: String? = null,
    val updated_at: String? = null
)
