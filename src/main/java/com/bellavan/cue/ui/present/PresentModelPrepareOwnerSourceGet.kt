package com.bellavan.cue.ui.present

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.PreviewResponse

private fun CueApi.decodePreviewResponse(text: String): PreviewResponse =
    try {
        json.decodeFromString<PreviewResponse>(text)
    } catch (e: Exception) {
        // A body that won't decode becomes status 200 with no server message.
        throw CueApiException(200, null, message = "Could not read the server response. ${e.message}")
    }
