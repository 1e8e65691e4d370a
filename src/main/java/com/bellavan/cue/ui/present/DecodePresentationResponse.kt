package com.bellavan.cue.ui.present

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.PresentationResponse

/**
 * Decodes a presentation response body; any decode failure surfaces as a typed
 * CueApiException instead of the raw serialization error.
 */
internal suspend fun decodePresentationResponse(
    api: CueApi,
    text: String
): PresentationResponse = try {
    api.json.decodeFromString<PresentationResponse>(text)
} catch (e: Exception) {
    // Decode errors, including the caught serializer error, become this exception. The
    // serializer's own message is appended so the cause stays visible.
    throw CueApiException(
        200, null, null,
        "Could not read the server response. ${e.message}"
    )
}
