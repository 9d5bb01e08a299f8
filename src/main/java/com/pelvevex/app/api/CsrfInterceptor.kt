package com.pelvevex.app.api

import okhttp3.Interceptor
import okhttp3.Response

/**
 * OkHttp interceptor для CSRF-защиты. Автоматически:
 *  - добавляет X-CSRF-Token ко всем запросам, кроме GET/HEAD;
 *  - на 403 с упоминанием CSRF в теле перезапрашивает токен и однократно ретраит.
 */
class CsrfInterceptor(
    private val tokenProvider: CsrfTokenProvider
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val method = original.method.uppercase()
        // Only non-GET/HEAD requests carry the token.
        val isMutation = method != "GET" && method != "HEAD"
        if (!isMutation) return chain.proceed(original)

        // если токена ещё нет — загружаем синхронно
        var token = tokenProvider.getToken()
        // An empty token is treated the same as a missing one.
        if (token.isNullOrEmpty()) {
            token = tokenProvider.fetchTokenSync()
        }

        // If the fetch failed, the request goes out without the header, and a CSRF 403 may then
        // trigger the retry below.
        val initialReq = if (!token.isNullOrEmpty()) {
            original.newBuilder().header("X-CSRF-Token", token).build()
        } else original

        var response = chain.proceed(initialReq)

        if (response.code == 403) {
            // читаем тело безопасно (peekBody — не закрывает)
            val bodyText = response.peekBody(2048).string()

            // Only the first 2048 bytes of the body are checked for the word CSRF.
            val looksLikeCsrf = bodyText.contains("CSRF", ignoreCase = true)

            if (looksLikeCsrf) {
                tokenProvider.invalidate()
                // There is at most one retry per request. Without a new token the refusal itself
                // is returned, still open.
                val newToken = tokenProvider.fetchTokenSync()
                if (!newToken.isNullOrEmpty()) {
                    // The first response must be closed before the chain proceeds again, or its
                    // connection stays held.
                    response.close()
                    val retryReq = original.newBuilder()
                        .header("X-CSRF-Token", newToken)
                        .build()
                    response = chain.proceed(retryReq)
                }
            }
        }
        return response
    }
}
