/*
 * Decodes a fetched deck-detail response body into a DeckDetail, turning any decode failure into a
 * CueApiException that carries the cause's message.
 */
package com.bellavan.cue.ui.viewer

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.DeckDetail

internal fun parseFetchedDeckDetail(api: CueApi, text: String): DeckDetail =
    try {
        api.json.decodeFromString<DeckDetail>(text)
    } catch (e: Exception) {
        throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}")
    }
