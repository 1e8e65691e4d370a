package com.bellavan.cue.ui.viewer

import com.bellavan.cue.core.AppGraph
import com.bellavan.cue.core.Deck
import java.util.concurrent.atomic.AtomicLong

/** Mark the deck's offline copy closed on dispose, keyed to the open token current at
 *  that moment. */
internal fun markDeckClosedOnDispose(graph: AppGraph, deck: Deck, openToken: AtomicLong) {
    // The token is read at dispose, not when the effect started, so later updates count.
    graph.offlineStore.markClosedAsync(deck.id, openToken.get())
}
