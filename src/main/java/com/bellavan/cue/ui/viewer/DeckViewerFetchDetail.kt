package com.bellavan.cue.ui.viewer

import com.bellavan.cue.core.AppGraph
import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.Deck
import com.bellavan.cue.core.DeckDetail
import com.bellavan.cue.core.DeckDetailRoute

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches the deck's detail and parses it on the IO dispatcher. */
internal suspend fun fetchDeckDetail(graph: AppGraph, deck: Deck): DeckDetail {
    // Unlike loadDeckDetail, failures reach the caller, including CueApiException when the body
    // cannot be decoded.
    val api = graph.api
    val path = DeckDetailRoute.path(deck.id, held = graph.heldGrants.heldToken(deck.id))
    // Same route and timeout as loadDeckDetail.
    val text = api.getText(path, CueApi.Timeouts.Patient)
    return withContext(Dispatchers.IO) {
        // JSON parse off the main dispatcher.
        parseFetchedDeckDetail(api, text)
    }
}
