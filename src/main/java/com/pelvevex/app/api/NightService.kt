/*
 * Declares a Retrofit suspend call that fetches one night's replay from api/night.php.
 */
package com.pelvevex.app.api

import com.pelvevex.app.api.model.ReplayResponse
import retrofit2.http.GET
import retrofit2.http.Query

interface NightService {

    /**
     * Returns the decoded body directly, so a non-2xx status makes the call throw.
     */
    @GET("api/night.php")
    suspend fun getReplay(
        @Query("action") action: String = "replay",
        @Query("id")     nightId: Int
    ): ReplayResponse

}
