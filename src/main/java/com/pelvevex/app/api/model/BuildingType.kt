/*
 * Describes one building type as a kotlinx.serialization model, covering its stats, footprint,
 * per-tick production and optional build cost.
 */
package com.pelvevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * Property names are used as the serialized keys, so the snake_case names must match the incoming
 * data. Fields with defaults may be missing from it, but id, code, name and category are required.
 */
@Serializable
data class BuildingType(
    val id: Int,
    val code: String,
    val name: String,
    val description: String? = null,
    val category: String,
    val requires_hq_level: Int = 1,
    val max_level: Int = 10,
    val base_hp: Int = 100,
    val base_damage: Int = 0,
    val base_range: Int = 0,
    val base_fire_rate: Double = 0.0,
    val grid_w: Int = 1,
    val grid_h: Int = 1,
    val prod_wood_per_tick: Int = 0,
    val prod_metal_per_tick: Int = 0,
    val prod_stone_per_tick: Int = 0,
    val prod_food_per_tick: Int = 0,
    val sprite: String? = null,
    val build_cost: BuildCost? = null,
)
