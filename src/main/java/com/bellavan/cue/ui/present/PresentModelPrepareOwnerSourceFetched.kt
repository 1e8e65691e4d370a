package com.bellavan.cue.ui.present

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.DeckDetail

private fun CueApi.decodeDeckDetail(text: String): DeckDetail =
    try {
        json.decodeFromString<DeckDetail>(text)
    } catch (e: Exception) {
        // A parse failure is raised as status 200, with no server message.
        throw CueApiException(200, null, message = "Could not read the server response. ${e.message}")
    }
