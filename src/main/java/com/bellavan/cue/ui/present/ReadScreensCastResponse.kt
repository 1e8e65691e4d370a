/*
 * Decodes ScreenCastResponse from the given text and rethrows a failed decode as a
 * CueApiException, so callers see that type for decode errors.
 */
package com.bellavan.cue.ui.present

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException

internal fun readScreensCastResponse(api: CueApi, text: String): ScreenCastResponse =
    try { api.json.decodeFromString<ScreenCastResponse>(text) }
    catch (e: Exception) { throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}") }
