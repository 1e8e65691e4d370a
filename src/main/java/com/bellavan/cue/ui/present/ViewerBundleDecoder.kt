/*
 * Reads a viewer response body into a ViewerBundle with the API's json instance; loadViewerBundle
 * calls it on the IO dispatcher.
 */
package com.bellavan.cue.ui.present

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.ViewerBundle

/**
 * Decodes a viewer response body into a [ViewerBundle].
 */
internal fun CueApi.decodeViewerBundle(text: String): ViewerBundle =
    try {
        json.decodeFromString<ViewerBundle>(text)
    } catch (e: Exception) {
        // Any decode error becomes a CueApiException carrying status 200 and the original message.
        throw CueApiException(
            200,
            null,
            null,
            "Could not read the server response. ${e.message}",
        )
    }
