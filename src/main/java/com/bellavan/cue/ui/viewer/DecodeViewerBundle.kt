package com.bellavan.cue.ui.viewer

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.ViewerBundle

/**
 * Decode a response body into a [ViewerBundle]. A body that can't be decoded is
 * rethrown as a [CueApiException] with status 200 and "Could not read the server
 * response." so the caller handles it like any other API error.
 */
internal fun decodeViewerBundle(api: CueApi, raw: String): ViewerBundle = try {
    // Every exception from decoding lands here, whatever its type.
    api.json.decodeFromString(ViewerBundle.serializer(), raw)
} catch (e: Exception) {
    // Uses 200 because only the body failed to decode; the cause's message is appended.
    throw CueApiException(200, null, null, "Could not read the server response. ${e.message}")
}
