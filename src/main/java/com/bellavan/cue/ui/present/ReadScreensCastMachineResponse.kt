/*
 * Parses ScreenMachineCastResponse JSON with the shared Json of the CueApi passed in; the api is
 * used for nothing else here.
 */
package com.bellavan.cue.ui.present

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException

internal fun readScreensCastMachineResponse(api: CueApi, text: String): ScreenMachineCastResponse =
    try {
        api.json.decodeFromString<ScreenMachineCastResponse>(text)
    } catch (e: Exception) {
        throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}")
    }
