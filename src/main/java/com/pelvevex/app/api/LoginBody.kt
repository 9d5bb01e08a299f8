/*
 * Serializable credentials payload sent as the request body of a login call.
 */
package com.pelvevex.app.api

import kotlinx.serialization.Serializable

@Serializable data class LoginBody(val login: String, val password: String)
