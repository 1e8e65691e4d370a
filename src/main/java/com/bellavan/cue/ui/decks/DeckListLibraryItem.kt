/*
 * Draws one library row for a lazy-list index and picks the row by item kind. Owned items become
 * deck rows looked up by deck id, and shared items become shelf rows looked up by card id with an
 * added present action.
 */
package com.bellavan.cue.ui.decks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class DeckListLibraryItem(
    private val items: List<LibraryItem>,
    private val newIds: Set<String>,
    private val onOpenDeck: (LibraryItem) -> Unit,
    private val onTogglePin: (LibraryItem, Boolean) -> Unit,
    private val onOpenShared: (LibraryItem) -> Unit,
    private val onPresentShared: (LibraryItem) -> Unit,
    private val offlineStates: Map<String, Any>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // In both branches the pin callback gets the item's negated pinned flag, and every
        // callback receives the whole LibraryItem rather than its deck or card.
        when (item) {
            is LibraryItem.Owned -> DeckRow(
                deck = item.deck,
                isNew = item.deck.id in newIds,
                kept = deckListKept(offlineStates, item.deck.id),
                onOpen = { onOpenDeck(item) },
                onTogglePin = { onTogglePin(item, !item.isPinned) },
            )

            is LibraryItem.Shared -> ShelfRow(
                card = item.card,
                isNew = item.card.id in newIds,
                kept = deckListKept(offlineStates, item.card.id),
                onOpen = { onOpenShared(item) },
                onPresent = { onPresentShared(item) },
                onTogglePin = { onTogglePin(item, !item.isPinned) },
            )
        }
    }
}
