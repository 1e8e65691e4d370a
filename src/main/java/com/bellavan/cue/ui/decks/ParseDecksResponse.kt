package com.bellavan.cue.ui.decks

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.DecksResponse

/**
 * Decodes a decks response body; a body that cannot be decoded is reported as a
 * [CueApiException] with the successful HTTP status it arrived with.
 */
public suspend fun parseDecksResponse(
    api: CueApi,
    text: String,
): DecksResponse = try {
    api.json.decodeFromString(DecksResponse.serializer(), text)
} catch (e: Exception) {
    // The status stays 200 because the request succeeded and only the body failed to decode, so
    // callers handle one exception type.
    throw CueApiException(
        200,
        null,
        detail = "Could not read the server response. ${e.message}",
    )
}
