/*
 * Creates a presentation for the current deck by posting its id as JSON under the command timeout,
 * decoding the reply on the IO dispatcher, and checking that an id came back. Decode failures and
 * an empty id both surface as a CueApiException with status 200.
 */
package com.bellavan.cue.ui.present

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.PresentationCreateRequest
import com.bellavan.cue.core.PresentationResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun CueApi.decodePresentationResponse(text: String): PresentationResponse =
    try {
        json.decodeFromString<PresentationResponse>(text)
    } catch (e: Exception) {
        throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}")
    }

/** Creates the presentation (the room) for this deck. */
internal suspend fun PresentModel.startPresentation(): PresentationResponse {
    val body = api.json.encodeToString(PresentationCreateRequest.serializer(), PresentationCreateRequest(deck.id))
    val text = api.postText("/api/presentations", body, CueApi.Timeouts.Command)
    val response = withContext(Dispatchers.IO) { api.decodePresentationResponse(text) }
    // An empty id fails even though the post itself returned without throwing.
    if (response.presentationId.isEmpty()) throw CueApiException(200, null, null, "The server didn't return a presentation id.")
    return response
}
