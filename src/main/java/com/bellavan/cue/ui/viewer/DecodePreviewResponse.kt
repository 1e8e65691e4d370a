package com.bellavan.cue.ui.viewer

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.PreviewResponse

/**
 * Decode a preview response body. A body that can't be decoded is rethrown as a
 * [CueApiException] with status 200 and "Could not read the server response." so the
 * caller handles it like any other API error.
 */
internal fun decodePreviewResponse(api: CueApi, raw: String): PreviewResponse = try {
    // Any exception from decoding is caught here, not only serialization errors.
    api.json.decodeFromString(PreviewResponse.serializer(), raw)
} catch (e: Exception) {
    // Status 200 because the request itself succeeded; the decoder's message follows the fixed
    // text.
    throw CueApiException(200, null, null, "Could not read the server response. ${e.message}")
}
