/*
 * Maps ScreenClaimResponse JSON text to an object and wraps the decoder's failure message in a
 * CueApiException detail string.
 */
package com.bellavan.cue.ui.present

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException

internal fun readScreensClaimResponse(api: CueApi, text: String): ScreenClaimResponse =
    try { api.json.decodeFromString<ScreenClaimResponse>(text) }
    catch (e: Exception) { throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}") }
