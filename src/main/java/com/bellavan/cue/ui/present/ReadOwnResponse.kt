/*
 * Turns ScreenOwnResponse JSON text into that type or fails with a CueApiException.
 */
package com.bellavan.cue.ui.present

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException

internal fun readOwnResponse(api: CueApi, text: String): ScreenOwnResponse =
    try {
        api.json.decodeFromString<ScreenOwnResponse>(text)
    } catch (e: Exception) {
        // The caught exception's message is appended after a fixed sentence in detail.
        throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}")
    }
