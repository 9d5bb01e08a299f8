/*
 * Declares a Retrofit interface whose suspend functions cover auth, city state, buildings and
 * night data. Each group shares one path and picks the operation through an "action" query
 * parameter whose default already holds the right value, so callers pass only bodies or ids. Every
 * call returns a Response wrapper, so HTTP error statuses come back as values that callers must
 * check, not as exceptions.
 */
package com.pelvevex.app.api

import com.pelvevex.app.api.model.AuthResponse
import com.pelvevex.app.api.model.BuildResponse
import com.pelvevex.app.api.model.CityState
import com.pelvevex.app.api.model.ReplayResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface NecroApi {

    // ---- Auth -------------------------------------------------------------
    @POST("api/auth")
    suspend fun signup(@Query("action") action: String = "signup", @Body body: SignupBody): Response<AuthResponse>

    /**
     * Same path as signup; only the default action value and body type differ.
     */
    @POST("api/auth")
    suspend fun login(@Query("action") action: String = "login", @Body body: LoginBody): Response<AuthResponse>

    /**
     * Defaults to an EmptyBody so the POST still carries a serialized body.
     */
    @POST("api/auth")
    suspend fun logout(@Query("action") action: String = "logout", @Body body: EmptyBody = EmptyBody()): Response<AuthResponse>

    /**
     * Returns the session user for the current credentials, sent as a GET with no body.
     */
    @GET("api/auth")
    suspend fun me(@Query("action") action: String = "me"): Response<AuthResponse>

    // ---- City state -------------------------------------------------------
    @GET("api/city")
    suspend fun cityState(@Query("action") action: String = "state"): Response<CityState>

    // ---- Buildings --------------------------------------------------------
    @POST("api/building")
    suspend fun build(@Query("action") action: String = "build", @Body body: BuildBody): Response<BuildResponse>

    /**
     * Shares the building path with build; overriding action would turn one into the other.
     */
    @POST("api/building")
    suspend fun upgrade(@Query("action") action: String = "upgrade", @Body body: UpgradeBody): Response<BuildResponse>

    // ---- Night ------------------------------------------------------------
    @GET("api/night")
    suspend fun nightStatus(@Query("action") action: String = "status"): Response<NightStatusResponse>

    /**
     * The id has no default and follows a defaulted parameter, so Kotlin callers name it:
     * replay(id = 7) requests api/night?action=replay&id=7.
     */
    @GET("api/night")
    suspend fun replay(@Query("action") action: String = "replay", @Query("id") id: Int): Response<ReplayResponse>

}
