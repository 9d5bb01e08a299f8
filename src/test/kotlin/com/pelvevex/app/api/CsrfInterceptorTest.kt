/*
 * The server refuses a POST for its CSRF token, and the token cannot be fetched again because the
 * login page fails. In that case the caller must still get the original 403 and its JSON message.
 */
package com.pelvevex.app.api

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Test

/** A mutating request's CSRF refusal, as ApiClient's client sends it. */
class CsrfInterceptorTest {
    @Test
    fun aRefusalWhoseTokenCannotBeFetchedAgainKeepsItsMessage() {
        // A server whose login page is down and which refuses every other request for its token.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Port 0 lets the system pick a free port. /login answers 503, and every other path
        // answers with the CSRF refusal.
        server.createContext("/") { ex ->
            val down = ex.requestURI.path == "/login"
            val body = (if (down) "down" else """{"error":"CSRF token missing or invalid"}""").toByteArray()
            ex.sendResponseHeaders(if (down) 503 else 403, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}/"
            val client = OkHttpClient.Builder().addInterceptor(CsrfInterceptor(CsrfTokenProvider(base) { OkHttpClient() })).build()
            val response = client.newCall(Request.Builder().url(base + "api/game").post("{}".toRequestBody()).build()).execute()
            assertEquals(403, response.code)
            // The server's own refusal body reaches the caller unchanged.
            assertEquals("""{"error":"CSRF token missing or invalid"}""", response.body!!.string())
        } finally {
            server.stop(0)
        }
    }
}
