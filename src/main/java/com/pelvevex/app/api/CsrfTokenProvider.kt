package com.pelvevex.app.api

import android.util.Log
import java.util.concurrent.atomic.AtomicReference
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Загружает CSRF-токен со страницы /login. Хранит в оперативной памяти.
 */
class CsrfTokenProvider(
    private val baseUrl: String,
    private val clientProvider: () -> OkHttpClient
) {
    /**
     * This is atomic because concurrent interceptor calls read, clear and set the token from
     * different threads.
     */
    private val tokenRef = AtomicReference<String?>(null)

    /** null, если токен сброшен или ещё не загружен. */
    fun getToken(): String? = tokenRef.get()

    fun setToken(value: String?) {
        tokenRef.set(value)
    }

    fun invalidate() {
        tokenRef.set(null)
    }

    /**
     * Синхронно подтянуть токен. Не бросает наружу — возвращает null при ошибке.
     */
    fun fetchTokenSync(): String? = try {
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/login")
            .get()
            .header("Accept", "text/html")
            .build()
        // The client supplier is called on every fetch, so it is resolved only when a fetch
        // happens.
        val resp = clientProvider().newCall(req).execute()
        resp.use { r ->
            if (!r.isSuccessful) null
            else {
                // A null body becomes "", which cannot match, so the result is null.
                val html = r.body?.string().orEmpty()
                val m = META_REGEX.find(html)
                val tok = m?.groupValues?.get(1)
                // A failed match leaves the stored token unchanged.
                if (!tok.isNullOrEmpty()) tokenRef.set(tok)
                tok
            }
        }
    } catch (e: Throwable) {
        // Any Throwable, including network errors, is logged and returned as null.
        Log.w("CsrfTokenProvider", "fetch failed", e)
        null
    }

    /**
     * The regex only matches when name comes before content. With the attributes reversed, no
     * token is found.
     */
    companion object {
        /** matches: <meta name="csrf-token" content="...">, атрибут name перед content */
        private val META_REGEX = Regex(
            """<meta[^>]*name=["']csrf-token["'][^>]*content=["']([^"']+)["']""",
            RegexOption.IGNORE_CASE
        )
    }
}
