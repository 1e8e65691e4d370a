/*
 * Works against one caption-phrases path per deck: fetch reads the phrase set for a room and
 * slide, and applied posts a JSON acknowledgement to the same path with only the room as query.
 * Both switch to the IO dispatcher and share the lenient Json instance below. Fetch throws on a
 * non-200 status or a parse error, so callers see the failure, while applied swallows any
 * Exception.
 */
package com.bellavan.cue.ui.present

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/// Wire for caption matching phrases. Auth: a Bearer header, with only the deck id in the path.
object CaptionPhraseTransport {

    suspend fun fetch(client: OkHttpClient, origin: HttpUrl, deck: DeckId, room: RoomCode, slide: Int, token: String): CaptionPhrases =
        withContext(Dispatchers.IO) {
            val url = origin.newBuilder().addPathSegments("api/decks").addPathSegment(deck).addPathSegment("caption-phrases")
                .addQueryParameter("room", room).addQueryParameter("slide", slide.toString()).build()
            // The no-store header tells caches not to keep this response, so each slide's phrases
            // are read fresh from the server.
            val req = Request.Builder().url(url)
                .header("Authorization", "Bearer $token").header("Cache-Control", "no-store").build()
            // Only 200 is accepted; any other status, including other 2xx codes, throws
            // IllegalStateException through error.
            client.newCall(req).execute().use { resp ->
                if (resp.code != HTTP_OK) error("Check failed.")
                // With ignoreUnknownKeys, extra fields from the server are skipped instead of
                // failing decoding, but missing required fields still throw.
                CaptionPhraseTransport.json.decodeFromString(CaptionPhrases.serializer(), resp.body.string())
            }
        }

    /// Reports that a phrase context was applied; any failure is ignored.
    suspend fun applied(client: OkHttpClient, origin: HttpUrl, deck: DeckId, room: RoomCode, token: String, context: String, appliedAt: Long) =
        withContext(Dispatchers.IO) {
            try {
                val url = origin.newBuilder().addPathSegments("api/decks").addPathSegment(deck).addPathSegment("caption-phrases")
                    .addQueryParameter("room", room).build()
                val body = buildJsonObject {
                    put("contextId", context); put("appliedAt", appliedAt); put("client", "android")
                }
                val req = Request.Builder().url(url)
                    .header("Authorization", "Bearer $token")
                    .post(body.toString().toRequestBody("application/json".toMediaType())).build()
                client.newCall(req).execute().use { }
            } catch (_: Exception) { }
        }

    private val json = Json { ignoreUnknownKeys = true }
    private const val HTTP_OK = 200
}
