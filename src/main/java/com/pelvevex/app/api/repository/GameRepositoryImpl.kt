/*
 * Wraps NecroApi calls so that each one returns a Result instead of throwing, and keeps the last
 * loaded city in a StateFlow for observers. Public methods check their arguments locally and pass
 * requests to withRetry. withRetry repeats a call only after network IOExceptions, turns HTTP
 * errors into Error results through parseError, and lets cancellation propagate. Only a successful
 * getCityState writes the shared flow, and only reset clears it.
 */
package com.pelvevex.app.api.repository

import com.pelvevex.app.api.BuildBody
import com.pelvevex.app.api.NecroApi
import com.pelvevex.app.api.NightStatusResponse
import com.pelvevex.app.api.UpgradeBody
import com.pelvevex.app.api.model.BuildResponse
import com.pelvevex.app.api.model.CityState
import com.pelvevex.app.api.model.NightReplay
import com.pelvevex.app.api.model.Result
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.IOException

class GameRepositoryImpl(
    private val api: NecroApi
) : GameRepository {

    /**
     * A failed load leaves the previous city in place rather than clearing it.
     */
    private val _cityState = MutableStateFlow<CityState?>(null)
    override val cityState: StateFlow<CityState?> = _cityState.asStateFlow()

    override suspend fun getCityState(): Result<CityState> {
        val r = withRetry { api.cityState() }
        if (r is Result.Success) _cityState.value = r.data
        return r
    }

    override suspend fun placeBuilding(typeCode: String, x: Int, y: Int): Result<BuildResponse> {
        // Accepts only lowercase letters and underscores, with at least one character, so an empty
        // code is rejected before any network call.
        if (!typeCode.matches(Regex("^[a-z_]+$"))) {
            return Result.Error("Code batiment invalide")
        }
        // Both bounds are inclusive: 0 and 100 pass, while -1 or 101 fails.
        if (x !in 0..100 || y !in 0..100) {
            return Result.Error("Position hors grille")
        }
        return withRetry { api.build(body = BuildBody(typeCode, x, y)) }
    }

    override suspend fun upgradeBuilding(buildingId: Int): Result<BuildResponse> {
        if (buildingId <= 0) return Result.Error("ID batiment invalide")
        return withRetry { api.upgrade(body = UpgradeBody(buildingId)) }
    }

    override suspend fun getNightStatus(): Result<NightStatusResponse> =
        withRetry { api.nightStatus() }

    override suspend fun getReplay(nightId: Int): Result<NightReplay> {
        if (nightId <= 0) return Result.Error("ID nuit invalide")
        // A successful HTTP reply may still carry no night; then the server's error text, or
        // "Replay vide", becomes the Error.
        return when (val r = withRetry { api.replay(id = nightId) }) {
            is Result.Success -> {
                val night = r.data.night
                if (night == null) Result.Error(r.data.error ?: "Replay vide")
                else Result.Success(night)
            }
            is Result.Error -> r
            is Result.Loading -> Result.Loading
        }
    }

    override fun reset() {
        _cityState.value = null
    }

    /**
     * Runs [call] up to [maxAttempts] times, retrying only on IOException
     * with an exponential backoff of 300 ms, 600 ms, 1200 ms, ...
     */
    private suspend fun <T : Any> withRetry(
        maxAttempts: Int = 3,
        call: suspend () -> retrofit2.Response<T>
    ): Result<T> {
        var lastException: IOException? = null
        repeat(maxAttempts) { attempt ->
            try {
                val response = call()
                if (response.isSuccessful) {
                    // A 2xx reply with no body is an Error that carries the status code, and it is
                    // not retried.
                    val body = response.body() ?: return Result.Error("Reponse vide", code = response.code())
                    return Result.Success(body)
                }
                // A non-2xx reply is never retried; without a parsed message a 404 becomes "HTTP
                // 404".
                val errMsg = parseError(response) ?: "HTTP ${response.code()}"
                return Result.Error(errMsg, code = response.code())
            } catch (e: IOException) {
                lastException = e
                if (attempt < maxAttempts - 1) {
                    // With three attempts, the waits are 300 ms after the first failure and 600 ms
                    // after the second; the third failure goes straight to the final Error.
                    delay(300L * (1 shl attempt))
                }
            } catch (e: CancellationException) {
                // A cancelled caller stops here; it gets no result.
                throw e
            } catch (t: Throwable) {
                // Any other exception ends the loop at once without retry.
                return Result.Error("Erreur: ${t.message}", cause = t)
            }
        }
        // This is reached only when every attempt threw IOException, so the message and cause come
        // from the last one.
        return Result.Error("Reseau indisponible: ${lastException?.message ?: "timeout"}", cause = lastException)
    }

    /** Extracts the "error" field from a JSON error body, if any. */
    private fun parseError(resp: retrofit2.Response<*>): String? {
        return try {
            // Any failure while reading or matching yields null, and the caller then falls back to
            // the status code.
            val body = resp.errorBody()?.string() ?: return null
            // Takes the first "error" string value; an escaped quote inside it ends the capture
            // early.
            val regex = Regex("\"error\"\\s*:\\s*\"([^\"]+)\"")
            regex.find(body)?.groupValues?.get(1)
        } catch (t: Throwable) { null }
    }
}
