/*
 * Property-less serializable class, so kotlinx serialization encodes an instance as the empty JSON
 * object {}.
 */
package com.pelvevex.app.api

import kotlinx.serialization.Serializable

@Serializable
class EmptyBody
