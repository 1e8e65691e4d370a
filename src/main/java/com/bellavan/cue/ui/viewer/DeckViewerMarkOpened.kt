/*
 * Records that a deck was opened, returning the store's Long result.
 */
package com.bellavan.cue.ui.viewer

import com.bellavan.cue.core.Deck
import com.bellavan.cue.core.offline.OfflineStore

internal suspend fun markDeckOpened(store: OfflineStore, deck: Deck): Long = store.markOpened(deck.id)
