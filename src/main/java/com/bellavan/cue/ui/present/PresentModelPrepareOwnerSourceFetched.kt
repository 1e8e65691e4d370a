/*
 * Fetches the owner's deck detail as text and decodes it on the IO dispatcher. A body that fails
 * to decode becomes a CueApiException with status 200, not a raw parser error.
 */
package com.bellavan.cue.ui.present

import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.DeckDetail
import com.bellavan.cue.core.DeckDetailRoute
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun CueApi.decodeDeckDetail(text: String): DeckDetail =
    try {
        json.decodeFromString<DeckDetail>(text)
    } catch (e: Exception) {
        throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}")
    }

/** The owner's deck detail, with any held grant token on the route. */
internal suspend fun PresentModel.fetchOwnerDetail(): DeckDetail {
    // The token is null when no grants are held.
    val text = api.getText(DeckDetailRoute.path(deck.id, heldGrants?.heldToken(deck.id)), CueApi.Timeouts.Patient)
    return withContext(Dispatchers.IO) { api.decodeDeckDetail(text) }
}
