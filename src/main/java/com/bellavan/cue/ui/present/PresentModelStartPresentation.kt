package com.bellavan.cue.ui.present

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.PresentationResponse

private fun CueApi.decodePresentationResponse(text: String): PresentationResponse =
    try {
        json.decodeFromString<PresentationResponse>(text)
    } catch (e: Exception) {
        // Unreadable bodies are thrown as status 200 with a null server message.
        throw CueApiException(200, null, message = "Could not read the server response. ${e.message}")
    }
