package com.bellavan.cue.ui.decks

import com.bellavan.cue.core.AppGraph
import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.CueApiException
import com.bellavan.cue.core.DeckDetail
import com.bellavan.cue.core.DeckDetailRoute
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches one deck through the single-deck route, passing along any held grant
 * token for [id]. A body that cannot be decoded surfaces as a [CueApiException].
 */
internal class DeckDetailLoader(
    private val graph: AppGraph,
    private val id: String,
) {
    suspend operator fun invoke(): DeckDetail {
        val api = graph.api
        // The held grant token for this deck id rides along on the route.
        val route = DeckDetailRoute.path(id, graph.heldGrants.heldToken(id))
        // Patient timeouts so a slow first response resolves instead of failing.
        val text = api.getText(route, CueApi.Timeouts.Patient)
        // Decoding runs on the IO dispatcher, keeping large bodies off the caller's thread.
        return withContext(Dispatchers.IO) {
            try {
                api.json.decodeFromString<DeckDetail>(text)
            } catch (e: Exception) {
                // The request itself succeeded, so the status is 200; only the body failed to
                // decode.
                throw CueApiException(200, null, detail = "Could not read the server response. ${e.message}")
            }
        }
    }
}
