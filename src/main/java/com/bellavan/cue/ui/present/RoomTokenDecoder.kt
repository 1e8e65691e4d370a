/*
 * Parses a room-token response body into a RoomTokenResponse via the API's json instance, so
 * malformed bodies reach callers as CueApiException.
 */
package com.bellavan.cue.ui.present

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.RoomTokenResponse

/**
 * Decodes a room-token response body into a
 * [RoomTokenResponse].
 */
internal fun CueApi.decodeRoomTokenResponse(text: String): RoomTokenResponse =
    try {
        json.decodeFromString<RoomTokenResponse>(text)
    } catch (e: Exception) {
        // Every exception from decoding lands here, including malformed or mismatched JSON, and is
        // reported under status 200 with its message kept.
        throw CueApiException(
            200,
            null,
            null,
            "Could not read the server response. ${e.message}",
        )
    }
