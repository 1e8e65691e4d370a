package com.bellavan.cue.ui.present

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.PresentationRevokeResponse

private fun CueApi.decodePresentationRevokeResponse(text: String): PresentationRevokeResponse =
    try {
        json.decodeFromString<PresentationRevokeResponse>(text)
    } catch (e: Exception) {
        // A decode failure surfaces as status 200, carrying the parser's message text.
        throw CueApiException(200, null, message = "Could not read the server response. ${e.message}")
    }
