/*
 * Loads a deck's detail into Compose state: builds the route from the deck id and any held token,
 * fetches the text with the patient timeout, parses it on IO, then assigns the result only on
 * success.
 */
package com.bellavan.cue.ui.viewer

import androidx.compose.runtime.MutableState

import com.bellavan.cue.core.AppGraph
import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.Deck
import com.bellavan.cue.core.DeckDetail
import com.bellavan.cue.core.DeckDetailRoute

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadDeckDetail(
    graph: AppGraph,
    deck: Deck,
    detail: MutableState<DeckDetail?>,
) {
    try {
        val api = graph.api
        val path = DeckDetailRoute.path(deck.id, held = graph.heldGrants.heldToken(deck.id))
        val text = api.getText(path, CueApi.Timeouts.Patient)
        val fetched = withContext(Dispatchers.IO) {
            // JSON parse off the main dispatcher.
            parseDeckDetail(api, text)
        }
        detail.value = fetched
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // A failed load leaves the current detail unchanged.
    }
}
