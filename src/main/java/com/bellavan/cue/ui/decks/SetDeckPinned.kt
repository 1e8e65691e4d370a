/*
 * Suspends while the offline store sets the deck's pinned flag to next.
 */
package com.bellavan.cue.ui.decks

import com.bellavan.cue.core.offline.OfflineStore

suspend fun setDeckPinned(
    store: OfflineStore,
    deckId: String,
    next: Boolean,
) {
    store.setPinned(deckId, next)
}
