package com.pelvevex.app.api

import android.content.Context
import com.pelvevex.app.api.repository.AuthRepository
import com.pelvevex.app.api.repository.GameRepository
import com.pelvevex.app.api.repository.GameRepositoryImpl
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Ручной DI контейнер (без Hilt) — single source of truth для зависимостей API.
 *
 * Lifecycle:
 *  1. [init] вызывается один раз при старте приложения.
 *  2. После init доступны: api, authRepository, gameRepositoryImpl,
 *     gameRepository (alias), csrfTokenProvider, cookieJar, httpClient.
 *
 * Архитектура: `NecroApi` (Retrofit) → `GameRepositoryImpl`.
 */
object ApiClient {

    private const val UA = "PelvevexApp/2.0 (Android; Native)"

    /** The system property api.base.url points the app at another server, such as the stand-in. */
    private val BASE_URL = System.getProperty("api.base.url") ?: "https://pelvevex.example/"

    /**
     * Общий экземпляр Json.
     */
    val json: Json = Json {
        // Extra server fields are ignored. A null or unknown value for a non-null property with a
        // default falls back to that default.
        ignoreUnknownKeys = true
        coerceInputValues = true
        // When encoding, null properties are left out. When decoding, a missing nullable property
        // becomes null.
        explicitNulls = false
        isLenient = true
    }

    // ── Lazy-инициализируемые поля ───────────────────────────────────────────
    lateinit var cookieJar: PersistentCookieJar
        private set

    // Клиент без CSRF-интерсептора — для загрузки самого CSRF-токена.
    private lateinit var bareClient: OkHttpClient

    /**
     * This is created before httpClient because httpClient's CsrfInterceptor needs it. Its fetches
     * go through bareClient, which shares cookieJar, so the token and the session cookie come from
     * the same jar.
     */
    lateinit var csrfTokenProvider: CsrfTokenProvider
        private set

    lateinit var httpClient: OkHttpClient
        private set

    lateinit var api: NecroApi
        private set

    lateinit var nightService: NightService
        private set

    lateinit var authRepository: AuthRepository
        private set
    lateinit var gameRepositoryImpl: GameRepositoryImpl
        private set
    /** Alias на `gameRepositoryImpl`. */
    lateinit var gameRepository: GameRepository
        private set

    private var appContext: Context? = null
    @Volatile private var initialized = false

    /**
     * Инициализировать контейнер. Идемпотентно — повторные вызовы пропускаются.
     */
    fun init(context: Context) {
        // The unsynchronized check skips the lock once setup has finished. The second check inside
        // the lock stops two racing callers from both building the graph.
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            // Only the application context is kept, so an Activity passed in is never retained by
            // this singleton.
            val ctx = context.applicationContext
            appContext = ctx

            // ── Cookie jar ───────────────────────────────────────────────────
            cookieJar = PersistentCookieJar(ctx)

            // ── Базовые interceptors (UA + Accept) ───────────────────────────
            val sharedHeadersInterceptor = Interceptor { chain ->
                val req = chain.request().newBuilder()
                    .header("User-Agent", UA)
                    .header("Accept", "application/json")
                    .build()
                // header() replaces any User-Agent or Accept already set on the request.
                chain.proceed(req)
            }

            // ── Bare OkHttp (без CSRF) — для CsrfTokenProvider.fetchTokenSync.
            bareClient = OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .addInterceptor(sharedHeadersInterceptor)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()

            // ── CSRF — токен загружается через bareClient.
            csrfTokenProvider = CsrfTokenProvider(BASE_URL) { bareClient }

            // ── Основной OkHttp (с CSRF) — для Retrofit API.
            httpClient = OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .addInterceptor(sharedHeadersInterceptor)
                .addInterceptor(CsrfInterceptor(csrfTokenProvider))
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()

            val converter = json.asConverterFactory("application/json".toMediaType())
            val retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(httpClient)
                .addConverterFactory(converter)
                .build()

            // Both services use httpClient, so every call gets the shared cookies and the CSRF
            // header.
            api = retrofit.create(NecroApi::class.java)
            nightService = retrofit.create(NightService::class.java)

            // ── Repositories ────────────────────────────────────────────────
            authRepository = AuthRepository(
                context = ctx,
                api = api,
                csrfTokenProvider = csrfTokenProvider,
                cookieJar = cookieJar
            )
            gameRepositoryImpl = GameRepositoryImpl(api)
            // This is the same instance as gameRepositoryImpl, not a copy.
            gameRepository = gameRepositoryImpl

            // This is set last, and it is volatile, so a thread that sees true also sees every
            // lateinit field above already assigned.
            initialized = true
        }
    }
}
