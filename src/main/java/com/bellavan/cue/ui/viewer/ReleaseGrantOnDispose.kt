package com.bellavan.cue.ui.viewer

import com.bellavan.cue.core.AppGraph
import com.bellavan.cue.core.Deck

/**
 * Release the held grant for the deck when the viewer leaves composition. A viewer
 * reached through a link does not release it.
 */
internal fun releaseGrantOnDispose(arrivedByLink: Boolean, graph: AppGraph, deck: Deck) {
    // Link arrivals skip this, so their held grant for the deck stays.
    if (!arrivedByLink) graph.heldGrants.release(deck.id)
}
