package com.bellavan.cue.core

import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Networking-layer prewarm: sends a HEAD to each origin so a later real
 * request can reuse an already-open connection. Failures are swallowed —
 * warming is an optimization only.
 */
class Preconnect(
    base: OkHttpClient,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    /**
     * Shares the base client's configuration but never sends or stores cookies.
     */
    internal val client: OkHttpClient =
        base.newBuilder().cookieJar(CookieJar.NO_COOKIES).build()

    /** Last warm time per origin key, for the [PreconnectPolicy.due] throttle. */
    private val lastWarmed = HashMap<String, Long>()

    /**
     * Warms each origin that [PreconnectPolicy.due] allows, recording the warm
     * time first. No-op (and no Dispatchers.IO hop) when nothing is due.
     * Failures swallowed.
     */
    suspend fun warm(origins: List<HttpUrl>) {
        // Selecting and recording under one lock means concurrent calls never both warm the same
        // origin.
        val due = synchronized(lastWarmed) {
            val now = nowMs()
            // Origins are keyed by their string form.
            val out = origins.filter { PreconnectPolicy.due(lastWarmed[it.toString()], now) }
            // The time is recorded before the request, so a failed warm still blocks retries for a
            // minute.
            out.forEach { lastWarmed[it.toString()] = now }
            out
        }
        if (due.isEmpty()) return
        // `execute()` blocks, so it runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            for (url in due) {
                try {
                    // Closing releases the response, so the connection returns to the pool.
                    client.newCall(Request.Builder().url(url).head().build()).execute().close()
                } catch (_: Exception) {
                    // No network / DNS / TLS failure: warming is best-effort.
                }
            }
        }
    }
}
