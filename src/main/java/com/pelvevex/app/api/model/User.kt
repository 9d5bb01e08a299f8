/*
 * Holds a user's account and commander progress data as a kotlinx serializable class with defaults
 * for optional fields.
 */
package com.pelvevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * Keys with defaults may be missing when decoding, but a missing id or username makes decoding
 * fail.
 */
@Serializable
data class User(
    val id: Int,
    val username: String,
    val email: String? = null,
    val commander_level: Int = 1,
    val commander_xp: Int = 0,
    val gems: Int = 0,
    val last_login_at: String? = null,
    val created_at: String? = null
)
