/*
 * Holds a decoded build reply, where any field missing from the payload falls back to false or
 * null.
 */
package com.pelvevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class BuildResponse(
    val ok: Boolean = false,
    val building_id: Int? = null,
    val construction_end_at: String? = null,
    val error: String? = null,
)
