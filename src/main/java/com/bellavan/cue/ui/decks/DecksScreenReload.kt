/*
 * Suspends while the store reloads using load's default arguments.
 */
package com.bellavan.cue.ui.decks

internal suspend fun decksScreenReload(store: DecksStore) {
    store.load()
}
