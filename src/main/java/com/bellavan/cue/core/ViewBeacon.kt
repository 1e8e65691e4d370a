/*
 * Sends view-tracking events for one viewer session on a deck to the app origin's view-events
 * endpoint. Each public call passes its arguments to a ViewBeaconLogic, which decides which
 * events, if any, to fire. post then writes each event as JSON with this instance's random session
 * id, the deck id and the viewer credentials. Requests are enqueued asynchronously with
 * three-second timeouts, so callers never wait; responses are closed unread and failures are
 * ignored.
 */
package com.bellavan.cue.core

import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Fire-and-forget view beacon for one external viewer session against a shared
 * deck. Best-effort and non-blocking: sends/drops are detached from the caller,
 * failures are swallowed.
 */
class ViewBeacon(
    private val deckId: String,
    tier: String,
    private val credentials: ViewerCredentials,
    private val appOrigin: HttpUrl,
    client: OkHttpClient,
) {
    private val logic = ViewBeaconLogic(tier)
    private val sessionId: String = UUID.randomUUID().toString()
    /**
     * newBuilder shares the parent client's connection pool and dispatcher but applies the short
     * timeouts only to beacon calls.
     */
    private val beaconClient: OkHttpClient = client.newBuilder()
        .callTimeout(3, TimeUnit.SECONDS)
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .build()

    val isTracking: Boolean get() = logic.enabled

    fun report(slideIndex: Int, count: Int, lang: String?, nowMs: Long = System.currentTimeMillis()) {
        post(logic.report(slideIndex, count, lang, nowMs))
    }

    fun flush(nowMs: Long = System.currentTimeMillis()) {
        post(logic.flush(nowMs))
    }

    fun close() {
        post(logic.close())
    }

    private fun post(events: List<ViewBeaconEvent>) {
        if (events.isEmpty()) return
        // If the path cannot be resolved against the origin, the events are dropped without being
        // sent.
        val url = appOrigin.resolve("/api/view-events") ?: return
        for (event in events) {
            val body = buildJsonObject {
                put("sessionId", sessionId)
                put("deckId", deckId)
                put("kind", "deck")
                put("phase", event.phase.wire)
                put("position", event.position)
                put("count", event.count)
                // JsonPrimitive of a null string writes JSON null, so an absent language or
                // credential still appears as a key.
                put("lang", JsonPrimitive(event.lang))
                put("r", JsonPrimitive(credentials.recipientToken))
                put("k", JsonPrimitive(credentials.shareKey))
            }.toString()
            val request = Request.Builder()
                .url(url)
                .post(body.toRequestBody(TEXT_PLAIN))
                .build()
            beaconClient.newCall(request).enqueue(DROP)
        }
    }

    private companion object {
        val TEXT_PLAIN = "text/plain".toMediaType()

        val DROP = object : Callback {
            // Closing the response releases its connection; the body is never read.
            override fun onResponse(call: Call, response: Response) { response.close() }
            override fun onFailure(call: Call, e: IOException) {}
        }
    }
}
