/*
 * Draws one deck row for a lazy-list index, marking it new or kept by deck id and wiring its open
 * and pin callbacks.
 */
package com.bellavan.cue.ui.decks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.bellavan.cue.core.Deck

class DeckListDeckItem(
    private val items: List<Deck>,
    private val newIds: Set<String>,
    private val onOpenDeck: (Deck) -> Unit,
    private val onTogglePin: (Deck, Boolean) -> Unit,
    private val offlineStates: Map<String, Any>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val deck = items[index]
        DeckRow(
            deck = deck,
            isNew = deck.id in newIds,
            kept = deckListKept(offlineStates, deck.id),
            onOpen = { onOpenDeck(deck) },
            onTogglePin = { onTogglePin(deck, !deck.isPinned) },
        )
    }
}
