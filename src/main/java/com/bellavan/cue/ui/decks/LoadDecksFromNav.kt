/*
 * Delegates straight to the store's load, suspending until it returns; failures propagate
 * unchanged.
 */
package com.bellavan.cue.ui.decks

public suspend fun loadDecksFromNav(store: DecksStore) {
    store.load()
}
