package com.bellavan.cue.ui.viewer

import com.bellavan.cue.core.CollectionSaveResponse
import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException

/**
 * Read the server's answer to a collection save, or fail with a readable [CueApiException].
 *
 * The response arrived with status 200, so a body that does not decode is reported as such.
 */
internal fun readSaveResponse(api: CueApi, text: String): CollectionSaveResponse =
    try {
        // The decode target is inferred from the return type.
        api.json.decodeFromString(text)
    } catch (e: Exception) {
        // The status is fixed at 200 because only decoding failed, and the decoder's message is
        // appended.
        throw CueApiException(
            status = 200,
            serverMessage = null,
            detail = "Could not read the server response. ${e.message}",
        )
    }
