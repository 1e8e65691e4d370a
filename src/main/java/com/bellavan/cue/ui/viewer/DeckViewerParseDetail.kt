/*
 * Decodes deck-detail JSON with the api's decoder, rethrowing any failure as a CueApiException
 * with the original message appended.
 */
package com.bellavan.cue.ui.viewer

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.DeckDetail

internal fun parseDeckDetail(api: CueApi, text: String): DeckDetail =
    try {
        api.json.decodeFromString<DeckDetail>(text)
    } catch (e: Exception) {
        throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}")
    }
