package com.bellavan.cue.ui.scan

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.DecksResponse

// Decode the user's decks with the API's JSON config; parse failures surface as CueApiException.
internal fun CueApi.decodeDecksResponse(raw: String): DecksResponse = try { json.decodeFromString<DecksResponse>(raw) } catch (e: Exception) { throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}") }
