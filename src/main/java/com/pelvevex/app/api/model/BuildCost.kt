/*
 * Build cost in four resources plus seconds; any absent key decodes as zero.
 */
package com.pelvevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class BuildCost(
    val wood: Int = 0,
    val metal: Int = 0,
    val stone: Int = 0,
    val food: Int = 0,
    val seconds: Int = 0
)
