/*
 * Declares the game's server operations as suspend calls that return Result, plus an observable
 * city state that GameRepositoryImpl fills from getCityState and clears in reset.
 */
package com.pelvevex.app.api.repository

import com.pelvevex.app.api.NightStatusResponse
import com.pelvevex.app.api.model.BuildResponse
import com.pelvevex.app.api.model.CityState
import com.pelvevex.app.api.model.NightReplay
import com.pelvevex.app.api.model.Result
import kotlinx.coroutines.flow.StateFlow

interface GameRepository {

    /**
     * Holds null until a city load succeeds, and again after reset.
     */
    val cityState: StateFlow<CityState?>

    suspend fun getCityState(): Result<CityState>
    suspend fun placeBuilding(typeCode: String, x: Int, y: Int): Result<BuildResponse>
    suspend fun upgradeBuilding(buildingId: Int): Result<BuildResponse>
    suspend fun getNightStatus(): Result<NightStatusResponse>
    suspend fun getReplay(nightId: Int): Result<NightReplay>
    fun reset()
}
