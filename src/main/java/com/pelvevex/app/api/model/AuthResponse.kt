/*
 * Decoded auth reply; every field has a default, so absent keys become false or null.
 */
package com.pelvevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val ok: Boolean = false,
    val redirect: String? = null,
    val authenticated: Boolean? = null,
    val user: User? = null,
    val error: String? = null
)
