/*
 * Serializable payload of a type code plus x and y integers, with typeCode read and written under
 * the JSON key "type".
 */
package com.pelvevex.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BuildBody(
    @SerialName("type") val typeCode: String,
    val x: Int,
    val y: Int
)
