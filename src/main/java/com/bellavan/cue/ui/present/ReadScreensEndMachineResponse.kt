/*
 * Decodes ScreenMachineEndResponse through api.json and converts any Exception during decoding
 * into a CueApiException with the same fixed wording.
 */
package com.bellavan.cue.ui.present

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException

internal fun readScreensEndMachineResponse(api: CueApi, text: String): ScreenMachineEndResponse =
    try { api.json.decodeFromString<ScreenMachineEndResponse>(text) }
    catch (e: Exception) { throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}") }
