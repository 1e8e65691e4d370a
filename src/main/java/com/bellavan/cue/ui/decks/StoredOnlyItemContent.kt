package com.bellavan.cue.ui.decks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.bellavan.cue.core.Deck

internal class StoredOnlyItemContent(
    private val items: List<Deck>,
    private val onOpenDeck: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val deck = items[index]
        // Rows here always show as kept and their pin toggle does nothing, so only opening
        // works.
        DeckRow(
            deck,
            false,
            kept = true,
            onOpen = { onOpenDeck(deck.id) },
            onTogglePin = {},
        )
    }
}
