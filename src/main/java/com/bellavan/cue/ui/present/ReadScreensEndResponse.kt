/*
 * Decodes ScreenEndResponse text, the same type readCommandResponse returns, with identical error
 * wrapping into a CueApiException.
 */
package com.bellavan.cue.ui.present

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException

internal fun readScreensEndResponse(api: CueApi, text: String): ScreenEndResponse =
    try { api.json.decodeFromString<ScreenEndResponse>(text) }
    catch (e: Exception) { throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}") }
