/*
 * Holds one city building decoded from serialized data, with snake_case fields named after the
 * incoming keys and two computed flags derived from them.
 */
package com.pelvevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * Absent keys take the listed defaults on decoding; no key renaming is declared, so property names
 * must match keys exactly.
 */
@Serializable
data class Building(
    val id: Int,
    val city_id: Int,
    val type_id: Int,
    val code: String,
    val name: String,
    val category: String,
    val level: Int = 1,
    val max_level: Int = 10,
    val hp: Int = 0,
    val hp_max: Int = 0,
    val pos_x: Int = 0,
    val pos_y: Int = 0,
    val grid_w: Int = 1,
    val grid_h: Int = 1,
    val is_constructing: Int = 0, // 1 while under construction
    val construction_end_at: String? = null,
    val construction_end_at_iso: String? = null,
    val construction_end_at_ts: Long = 0L,
    val construction_to_level: Int? = null,
    val base_damage: Int = 0,
    val prod_wood_per_tick: Int = 0,
    val prod_metal_per_tick: Int = 0,
    val prod_stone_per_tick: Int = 0,
    val prod_food_per_tick: Int = 0,
    val next_upgrade_cost: BuildCost? = null,
    val sprite: String? = null,
    val requires_hq_level: Int = 1,
    val created_at: String? = null,
    val updated_at: String? = null
) {
    /**
     * Only the value 1 counts; 0 or any other number reads as false.
     */
    val isConstructing: Boolean get() = is_constructing == 1
    /**
     * Uses >= so a level past the cap still counts, e.g. level 10 with max_level 10 gives true.
     */
    val isMaxLevel: Boolean get() = level >= max_level
}
