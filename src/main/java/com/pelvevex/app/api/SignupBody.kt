/*
 * Holds signup details for kotlinx.serialization; all three fields lack defaults, so each one must
 * be supplied.
 */
package com.pelvevex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class SignupBody(val username: String, val email: String, val password: String)
