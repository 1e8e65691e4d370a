/*
 * Sends a DELETE for one presentation under the command timeout, then decodes the reply on the IO
 * dispatcher. An unreadable reply becomes a CueApiException with status 200.
 */
package com.bellavan.cue.ui.present

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.PresentationRevokeResponse
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun CueApi.decodePresentationRevokeResponse(text: String): PresentationRevokeResponse =
    try {
        json.decodeFromString<PresentationRevokeResponse>(text)
    } catch (e: Exception) {
        throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}")
    }

/** Revokes presentation [id]: its record goes and the room's participants are evicted. */
internal suspend fun PresentModel.revokePresentation(id: String): PresentationRevokeResponse {
    // The id is form-encoded, so a slash or question mark in it stays inside one path segment
    // instead of changing the route.
    val text = api.deleteText("/api/presentations/${URLEncoder.encode(id, "UTF-8")}", CueApi.Timeouts.Command)
    return withContext(Dispatchers.IO) { api.decodePresentationRevokeResponse(text) }
}
