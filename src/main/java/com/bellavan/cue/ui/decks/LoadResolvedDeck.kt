/*
 * Forwards to the store's load with no extra handling; its exceptions reach the caller.
 */
package com.bellavan.cue.ui.decks

public suspend fun loadResolvedDeck(store: DecksStore) {
    store.load()
}
