/*
 * Calls the store's load once and suspends the caller until it completes.
 */
package com.bellavan.cue.ui.decks

public suspend fun loadDecksOnStart(store: DecksStore) {
    store.load()
}
