/*
 * Loads one night's replay from NightService on the IO dispatcher and turns every outcome into a
 * Result: Success with the replay, or Error with a message, a code and, for thrown exceptions, the
 * cause. Only HTTP failures carry a real status code. Refused replies, a missing night and all
 * other failures use -1.
 */
package com.pelvevex.app.api.repository

import com.pelvevex.app.api.NightService
import com.pelvevex.app.api.model.NightReplay
import com.pelvevex.app.api.model.Result
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Repository des nuits. Charge les replays via [NightService].
 *
 * Mappe les erreurs reseau vers un sealed type Result<T> avec des codes
 * d'erreurs explicites (-1 hors erreur HTTP).
 */
class NightRepository(private val service: NightService) {

    suspend fun loadReplay(nightId: Int): Result<NightReplay> =
        withContext(Dispatchers.IO) {
            try {
                val response = service.getReplay(nightId = nightId)
                // A reply the server marks as not ok is an error even though the HTTP call itself
                // succeeded. The server's own error text is used when it is present.
                if (!response.ok) {
                    return@withContext Result.Error(
                        message = response.error ?: "Reponse serveur invalide",
                        code = -1,
                    )
                }

                // ok alone does not guarantee a night, so a null night yields an Error rather than
                // a Success.
                val replay = response.night
                    ?: return@withContext Result.Error("Night absente du payload", code = -1)

                Result.Success(replay)
            } catch (e: HttpException) {
                // retrofit2 raises HttpException for non-2xx responses. Its status, for example
                // 404, is passed on so callers can tell it apart from the -1 cases.
                Result.Error(
                    message = e.message ?: "Erreur HTTP ${e.code()}",
                    code = e.code(),
                    cause = e,
                )
            } catch (e: IOException) {
                // Network-level I/O failures land here, before the generic Exception catch below.
                Result.Error(
                    message = "Pas de connexion reseau",
                    code = -1,
                    cause = e,
                )
            } catch (e: Exception) {
                // Any other exception becomes an Error with its own message, or a generic one if
                // it has none.
                Result.Error(
                    message = e.message ?: "Erreur inconnue",
                    code = -1,
                    cause = e,
                )
            }
        }
}
