package com.bellavan.cue.ui.scan

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.ui.decks.ShelfResponse

// Decode the shared shelf with the API's JSON config; parse failures surface as CueApiException.
internal fun CueApi.decodeShelfResponse(raw: String): ShelfResponse = try { json.decodeFromString<ShelfResponse>(raw) } catch (e: Exception) { throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}") }
