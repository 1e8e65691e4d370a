/*
 * Suspends until the store's load call returns, adding nothing beyond that call.
 */
package com.bellavan.cue.ui.decks

internal suspend fun reloadDecks(store: DecksStore) {
    store.load()
}
