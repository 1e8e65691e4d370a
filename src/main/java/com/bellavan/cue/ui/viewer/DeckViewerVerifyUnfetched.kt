/*
 * Reports a deck's verification to the offline store as a failed request.
 */
package com.bellavan.cue.ui.viewer

import com.bellavan.cue.core.AppGraph
import com.bellavan.cue.core.Deck

internal suspend fun verifyDeckUnfetched(graph: AppGraph, deck: Deck) {
    graph.offlineStore.verify(deck.id, requestSucceeded = false)
}
