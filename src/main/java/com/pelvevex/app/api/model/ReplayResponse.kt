/*
 * Server reply for a replay: success flag, optional night, optional error.
 */
package com.pelvevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * Fields missing from the JSON default to false and null.
 */
@Serializable
data class ReplayResponse(
    val ok: Boolean = false,
    val night: NightReplay? = null,
    val error: String? = null,
)
