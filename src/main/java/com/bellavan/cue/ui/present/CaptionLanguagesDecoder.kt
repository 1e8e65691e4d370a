/*
 * Turns a caption-languages response body into a TalkCaptionSet with the API's json instance,
 * rethrowing any decoding failure as a CueApiException.
 */
package com.bellavan.cue.ui.present

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException

/**
 * Decodes a caption-languages response body into a
 * [TalkCaptionSet].
 */
internal fun CueApi.decodeTalkCaptionSet(text: String): TalkCaptionSet =
    try {
        json.decodeFromString<TalkCaptionSet>(text)
    } catch (e: Exception) {
        // Status 200 is reported, with the decoder's message appended to a fixed read-failure
        // text.
        throw CueApiException(
            200,
            null,
            null,
            "Could not read the server response. ${e.message}",
        )
    }
