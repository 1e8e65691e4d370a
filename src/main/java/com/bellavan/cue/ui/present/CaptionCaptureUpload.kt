/*
 * Sends the raw WAV bytes as a POST body on the IO dispatcher, with the room code and capture
 * timestamp in custom headers.
 */
package com.bellavan.cue.ui.present

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/// Uploads one capture as a WAV recording for a deck. The token rides the Authorization header;
/// any failure is ignored.
object CaptionCaptureUpload {
    suspend fun audio(client: OkHttpClient, origin: HttpUrl, deck: DeckId, room: RoomCode, token: String, wav: ByteArray, ts: Long) =
        withContext(Dispatchers.IO) {
            try {
                // addPathSegment keeps the deck id as one encoded segment, so the path is
                // api/decks/{deck}/caption-capture/audio.
                val url = origin.newBuilder()
                    .addPathSegments("api/decks").addPathSegment(deck)
                    .addPathSegments("caption-capture/audio").build()
                val req = Request.Builder().url(url)
                    .header("Authorization", "Bearer $token")
                    .header("x-cue-room", room)
                    .header("x-cue-ts", ts.toString())
                    .post(wav.toRequestBody("audio/wav".toMediaType())).build()
                // The use block only closes the response; its status is never read, so any reply
                // ends the call normally.
                client.newCall(req).execute().use { }
            } catch (_: Exception) { }
        }
}
