package com.bellavan.cue.ui.decks

import com.bellavan.cue.core.AppGraph

/**
 * Load and sync run in order, so an exception from load means the sync never starts.
 */
internal suspend fun decksObserverOfflineSync(
    graph: AppGraph,
    store: DecksStore,
) {
    // Non-force load; its result is handed on to the offline sync.
    val shared = store.load(force = false)
    runOfflineSync(graph, store, shared)
}
