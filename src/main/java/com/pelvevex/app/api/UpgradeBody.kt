package com.pelvevex.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This encodes as {"building_id": buildingId}.
 */
@Serializable
data class UpgradeBody(
    @SerialName("building_id") val buildingId: Int
)
