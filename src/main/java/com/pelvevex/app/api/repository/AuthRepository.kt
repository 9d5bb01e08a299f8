/*
 * Signs users in, up and out through NecroApi, and mirrors the signed-in user both into an
 * in-memory StateFlow and into a DataStore preferences file. At startup, hydrateFromCache rebuilds
 * currentUser from the stored keys and then sets hydrated. login and signup pass their responses
 * to handleAuthResponse, which may fall back to a me call, and persistUser writes the flow and the
 * store together. logout, and refreshMe when the session is dead, clear the cookies, the store and
 * the flow.
 */
package com.pelvevex.app.api.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.pelvevex.app.api.CsrfTokenProvider
import com.pelvevex.app.api.LoginBody
import com.pelvevex.app.api.NecroApi
import com.pelvevex.app.api.PersistentCookieJar
import com.pelvevex.app.api.SignupBody
import com.pelvevex.app.api.model.AuthResponse
import com.pelvevex.app.api.model.Result
import com.pelvevex.app.api.model.User
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import retrofit2.Response

/**
 * Gestion de l'authentification + cache persistant du current user via DataStore.
 */
class AuthRepository(
    context: Context,
    private val api: NecroApi,
    private val cookieJar: PersistentCookieJar,
    private val csrfTokenProvider: CsrfTokenProvider
) {
    /**
     * The preferencesDataStore delegate keeps one store per name in the process, and
     * applicationContext keeps it from holding on to an Activity.
     */
    private val ds = context.applicationContext.authDataStore

    private val _currentUser = MutableStateFlow<User?>(null)
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()

    private val _hydrated = MutableStateFlow(false)
    val hydrated: StateFlow<Boolean> = _hydrated.asStateFlow()

    /**
     * Reads the store directly, so it can disagree with currentUser: before hydration, currentUser
     * is null while this may already emit true.
     */
    val isLoggedInFlow: Flow<Boolean> = ds.data.map { it[KEY_LOGGED_IN] ?: false }

    /** Hydrate depuis le cache local. */
    suspend fun hydrateFromCache() {
        val pref = ds.data.first()
        val logged = pref[KEY_LOGGED_IN] ?: false
        if (logged) {
            // Only a stored logged_in flag triggers this. Missing keys fall back to defaults, such
            // as level 1 and 0 gems, and email stays null if it was never written.
            _currentUser.value = User(
                id = pref[KEY_USER_ID] ?: 0,
                username = pref[KEY_USERNAME] ?: "",
                email = pref[KEY_EMAIL],
                commander_level = pref[KEY_LEVEL] ?: 1,
                commander_xp = pref[KEY_XP] ?: 0,
                gems = pref[KEY_GEMS] ?: 0
            )
        }
        // Set even when nobody is logged in, so observers can tell "checked, no user" apart from
        // "not checked yet".
        _hydrated.value = true
    }

    suspend fun login(login: String, password: String): Result<User> {
        return try {
            val resp = api.login(body = LoginBody(login.trim(), password))
            handleAuthResponse(resp, requireUser = true)
        } catch (t: Throwable) {
            // Any thrown failure, not only a network one, becomes an Error whose message starts
            // with "Erreur reseau".
            Result.Error("Erreur reseau: ${t.message}", cause = t)
        }
    }

    suspend fun signup(username: String, email: String, password: String): Result<User> {
        return try {
            val resp = api.signup(
                body = SignupBody(username.trim(), email.trim(), password)
            )
            // With requireUser false, a signup whose user can't be found still succeeds, with the
            // placeholder User(0, "").
            handleAuthResponse(resp, requireUser = false)
        } catch (t: Throwable) {
            Result.Error("Erreur reseau: ${t.message}", cause = t)
        }
    }

    suspend fun logout(): Result<Unit> {
        try {
            api.logout()
        } catch (_: Throwable) {
            // best effort
        }
        // Local cleanup runs whether or not the server call above succeeded.
        cookieJar.clear()
        csrfTokenProvider.invalidate()
        ds.edit { it.clear() }
        _currentUser.value = null
        return Result.Success(Unit)
    }

    /** Re-validation via me. Si la session n'est plus authentifiee -> cache vide. */
    suspend fun refreshMe(): Result<User?> {
        return try {
            val resp = api.me()
            if (!resp.isSuccessful) {
                // A non-2xx reply leaves the cache untouched, so a 500 does not sign the user out;
                // only a successful reply saying "not authenticated" purges it.
                return Result.Error("HTTP ${resp.code()}", code = resp.code())
            }
            val body = resp.body()
            val user = body?.user
            if (body?.authenticated == true && user != null) {
                persistUser(user)
                Result.Success(user)
            } else {
                // Session morte -> on purge tout
                cookieJar.clear()
                ds.edit { it.clear() }
                _currentUser.value = null
                Result.Success(null)
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of turning into an Error.
            throw e
        } catch (t: Throwable) {
            Result.Error("Erreur reseau: ${t.message}", cause = t)
        }
    }

    // ----------------------- internals -----------------------

    private suspend fun handleAuthResponse(
        resp: Response<AuthResponse>,
        requireUser: Boolean
    ): Result<User> {
        val body = resp.body()
        if (!resp.isSuccessful) {
            // Retrofit leaves body() null on non-2xx replies, so the parsed errorBody usually
            // supplies the message. For example, a 401 with {"error":"bad password"} gives
            // Error("bad password", code = 401).
            val err = body?.error
                ?: resp.errorBody()?.string()?.let { extractError(it) }
                ?: "HTTP ${resp.code()}"
            return Result.Error(err, code = resp.code())
        }
        // A 2xx reply with no body or with ok false is an error that carries no HTTP code.
        if (body == null || !body.ok) {
            return Result.Error(body?.error ?: "Reponse invalide")
        }
        // Si login/signup ne renvoie pas l'utilisateur, on rappelle me
        val user = body.user ?: refreshMeUser()
        if (user == null && requireUser) {
            return Result.Error("Session etablie mais utilisateur introuvable")
        }
        if (user != null) persistUser(user)
        // Invalide le CSRF courant
        csrfTokenProvider.invalidate()
        return Result.Success(user ?: User(0, ""))
    }

    private suspend fun refreshMeUser(): User? {
        return try {
            api.me().body()?.user
        } catch (_: Throwable) {
            null
        }
    }

    private suspend fun persistUser(user: User) {
        _currentUser.value = user
        ds.edit { p ->
            p[KEY_LOGGED_IN] = true
            p[KEY_USER_ID] = user.id
            p[KEY_USERNAME] = user.username
            // Email is written only when non-null, so a previously stored email survives for a
            // user without one.
            user.email?.let { p[KEY_EMAIL] = it }
            p[KEY_LEVEL] = user.commander_level
            p[KEY_XP] = user.commander_xp
            p[KEY_GEMS] = user.gems
        }
    }

    private fun extractError(json: String): String? {
        // tolerant: cherche "error":"..."
        val re = Regex("\"error\"\\s*:\\s*\"([^\"]+)\"")
        // Takes the first match only; the value stops at the first quote character and must be
        // non-empty, otherwise the result is null.
        return re.find(json)?.groupValues?.get(1)
    }

    companion object {
        private val KEY_LOGGED_IN = booleanPreferencesKey("logged_in")
        private val KEY_USER_ID = intPreferencesKey("user_id")
        private val KEY_USERNAME = stringPreferencesKey("username")
        private val KEY_EMAIL = stringPreferencesKey("email")
        private val KEY_LEVEL = intPreferencesKey("commander_level")
        private val KEY_XP = intPreferencesKey("commander_xp")
        private val KEY_GEMS = intPreferencesKey("gems")

        private val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(
            name = "necro_auth"
        )
    }
}
