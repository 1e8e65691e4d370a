/*
 * Reports a deck's verification to the offline store, counting the request as successful only when
 * detail was fetched.
 */
package com.bellavan.cue.ui.viewer

import com.bellavan.cue.core.AppGraph
import com.bellavan.cue.core.Deck
import com.bellavan.cue.core.DeckDetail

internal suspend fun verifyDeckFetched(
    graph: AppGraph,
    deck: Deck,
    fetched: DeckDetail?,
) {
    graph.offlineStore.verify(deck.id, requestSucceeded = fetched != null)
}
