/*
 * Decodes label reply text into ScreenLabelResponse, using the Json instance held by the given
 * CueApi.
 */
package com.bellavan.cue.ui.present

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException

/**
 * Every Exception thrown while decoding, not only parse errors, is rethrown as one
 * CueApiException.
 */
internal fun readLabelResponse(api: CueApi, text: String): ScreenLabelResponse =
    try { api.json.decodeFromString<ScreenLabelResponse>(text) }
    catch (e: Exception) { throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}") }
