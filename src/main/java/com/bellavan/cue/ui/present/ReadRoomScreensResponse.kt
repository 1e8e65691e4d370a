/*
 * Decodes RoomScreensResponse JSON text through api.json and reports any failure as a
 * CueApiException with a readable detail.
 */
package com.bellavan.cue.ui.present

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException

internal fun readRoomScreensResponse(api: CueApi, text: String): RoomScreensResponse =
    try {
        api.json.decodeFromString<RoomScreensResponse>(text)
    } catch (e: Exception) {
        // Empty text also lands here, because decoding it throws.
        throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}")
    }
