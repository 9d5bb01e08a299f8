/*
 * Keeps OkHttp cookies in a concurrent map keyed by request host and mirrors the whole map to disk
 * as one JSON string in Preferences DataStore. Each response's cookies replace same-name,
 * same-path entries in that host's list, and then a full rewrite to disk is launched in the
 * background. Each request first makes sure the disk copy has been read, prunes expired entries,
 * and returns the cookies that match the URL. Each host list is locked on itself whenever it is
 * read or changed, and the volatile `loaded` flag is shared with the disk loader.
 */
package com.pelvevex.app.api

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * A [CookieJar] backed by an in-memory store that survives app relaunches via
 * Preferences DataStore (JSON blob).
 *
 * In-memory lookups are synchronous. Persistence updates are dispatched on
 * [Dispatchers.IO]. The disk copy is loaded in the background on construction,
 * and the first lookup blocks until it has been loaded.
 */
class PersistentCookieJar(context: Context) : CookieJar {

    private val appContext = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The key is `url.host` of the request, not the cookie's domain, so a domain cookie is only
     * offered back to the exact host that received it.
     */
    private val cache = ConcurrentHashMap<String, MutableList<SerializableCookie>>()

    @Volatile private var loaded = false

    init {
        scope.launch { loadFromDisk() }
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (cookies.isEmpty()) return
        val host = url.host
        // On a ConcurrentMap, `getOrPut` goes through `putIfAbsent`, so racing callers end up
        // sharing one list.
        val bucket = cache.getOrPut(host) { mutableListOf() }
        synchronized(bucket) {
            for (c in cookies) {
                // Domain is not compared. Saving `sid` on path `/` twice leaves one entry holding
                // the newer value.
                bucket.removeAll { it.name == c.name && it.path == c.path }
                bucket.add(SerializableCookie.from(c))
            }
        }
        // Each save re-serializes every host, not just this one.
        scope.launch { persist() }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        ensureLoaded()
        val host = url.host
        val bucket = cache[host] ?: return emptyList()
        val now = System.currentTimeMillis()
        // The range 1..now-1 never treats `expiresAt` of 0 or less as expired. An entry expiring
        // exactly at `now` survives this call.
        return synchronized(bucket) {
            // Drop expired cookies opportunistically
            val expired = bucket.filter { it.expiresAt in 1..(now - 1) }
            if (expired.isNotEmpty()) {
                bucket.removeAll(expired)
                scope.launch { persist() }
            }
            // The filter and map build a new list, so callers never hold the locked bucket.
            bucket
                .filter { it.matches(url) }
                .map { it.toCookie() }
        }
    }

    /** Forget all stored cookies. */
    fun clear() {
        // Memory is emptied at once, while the disk removal happens later on the IO scope.
        cache.clear()
        scope.launch {
            appContext.cookieDataStore.edit { it.remove(COOKIES_KEY) }
        }
    }

    private fun ensureLoaded() {
        if (loaded) return
        // This blocks the calling thread, and it may read disk at the same time as the load
        // launched in `init`.
        runBlocking { loadFromDisk() }
    }

    /**
     * Both a failed read and a failed decode still set `loaded`, so later lookups never try the
     * disk again.
     */
    private suspend fun loadFromDisk() {
        if (loaded) return
        val prefs: Preferences = try {
            appContext.cookieDataStore.data.first()
        } catch (e: Throwable) {
            // Unreadable store: treat as empty
            loaded = true
            return
        }
        try {
            val raw = prefs[COOKIES_KEY].orEmpty()
            if (raw.isNotEmpty()) {
                val byHost = json.decodeFromString(
                    MapSerializer(String.serializer(), ListSerializer(SerializableCookie.serializer())),
                    raw
                )
                // Disk entries replace whatever bucket the host already has in memory.
                for ((host, cookies) in byHost) cache[host] = cookies.toMutableList()
            }
        } catch (e: Throwable) {
            // Corrupt blob — start fresh
        }
        loaded = true
    }

    private suspend fun persist() {
        try {
            // Each list is copied under its own lock so encoding never sees a list being changed.
            // Any failure is swallowed, leaving the previous blob on disk.
            val snapshot = cache.mapValues { (_, list) ->
                synchronized(list) { list.toList() }
            }
            val raw = json.encodeToString(
                MapSerializer(String.serializer(), ListSerializer(SerializableCookie.serializer())),
                snapshot
            )
            appContext.cookieDataStore.edit { it[COOKIES_KEY] = raw }
        } catch (e: Throwable) {}
    }

    @Serializable
    private data class SerializableCookie(
        val name: String,
        val value: String,
        val expiresAt: Long,
        val domain: String,
        val path: String,
        val secure: Boolean,
        val httpOnly: Boolean,
        val hostOnly: Boolean,
    ) {
        fun toCookie(): Cookie {
            val b = Cookie.Builder().name(name).value(value).path(path)
            // `hostOnlyDomain` keeps the rebuilt cookie limited to the exact host.
            if (hostOnly) b.hostOnlyDomain(domain) else b.domain(domain)
            if (expiresAt > 0) b.expiresAt(expiresAt)
            if (secure) b.secure()
            if (httpOnly) b.httpOnly()
            return b.build()
        }

        fun matches(url: HttpUrl): Boolean {
            val host = url.host
            // For the non-host-only domain `example.com`, `api.example.com` passes, but
            // `badexample.com` fails because of the leading dot.
            val domainOk = if (hostOnly) host == domain else (host == domain || host.endsWith(".$domain"))
            if (!domainOk) return false
            if (secure && !url.isHttps) return false
            // The path check is a plain prefix test, so path `/a` also matches `/ab`.
            return url.encodedPath.startsWith(path)
        }

        companion object {
            fun from(c: Cookie): SerializableCookie = SerializableCookie(
                name = c.name,
                value = c.value,
                expiresAt = c.expiresAt,
                domain = c.domain,
                path = c.path,
                secure = c.secure,
                httpOnly = c.httpOnly,
                hostOnly = c.hostOnly,
            )
        }
    }

    companion object {
        private val COOKIES_KEY = stringPreferencesKey("necro_cookies")
        /**
         * `ignoreUnknownKeys` lets decoding skip stored fields that `SerializableCookie` lacks.
         */
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        /**
         * The delegate gives one DataStore per process for this file name.
         */
        private val Context.cookieDataStore by preferencesDataStore(name = "necro_cookies")
    }
}
