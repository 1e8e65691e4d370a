/*
 * Fetches a deck's draft preview as text, decodes it on the IO dispatcher, and turns its preview
 * URL into an HttpUrl. Decode failures become a CueApiException with status 200.
 */
package com.bellavan.cue.ui.present

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.PreviewResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

private fun CueApi.decodePreviewResponse(text: String): PreviewResponse =
    try {
        json.decodeFromString<PreviewResponse>(text)
    } catch (e: Exception) {
        throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}")
    }

/** A never-published deck's draft preview URL, for the rehearsal; null when the server gives none. */
internal suspend fun PresentModel.fetchPreviewUrl(): HttpUrl? {
    val text = api.getText("/api/decks/${deck.id}/preview", CueApi.Timeouts.Patient)
    // This is null both when the response carries no URL and when the string isn't a valid http or
    // https URL.
    return withContext(Dispatchers.IO) { api.decodePreviewResponse(text) }.previewUrl?.toHttpUrlOrNull()
}
