/*
 * Decodes a night-status reply with kotlinx.serialization; every field has a default, so missing
 * keys become false, null or zero.
 */
package com.pelvevex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class NightStatusResponse(
    val ok: Boolean = false,
    val now: String? = null,
    val next_night_at: String? = null,
    val seconds_until: Long = 0L,
    val night_number: Int = 0,
    val nights_survived: Int = 0,
    val error: String? = null,
)
