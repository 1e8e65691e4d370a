/*
 * Renders one lazy-list row for the shelf card at a given index. It reads the card from items and
 * marks it new when its id is in newIds. It gets the kept value from deckListKept using
 * offlineStates and the card id. Each click handler wraps this card and one callback, so every
 * action reports this card. ShelfRow receives all of these.
 */
package com.bellavan.cue.ui.decks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bellavan.cue.core.offline.OfflineDeckState

class ShelfItemContent(
    private val items: List<Any?>,
    private val newIds: Set<String>,
    private val onOpenShared: (ShelfCard) -> Unit,
    private val onPresentShared: (ShelfCard) -> Unit,
    private val onTogglePin: (String, Boolean) -> Unit,
    private val offlineStates: Map<String, OfflineDeckState>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every index passed here must hold a ShelfCard in items, or the cast throws.
        val card = items[index] as ShelfCard
        val isNew = card.id in newIds
        val kept = deckListKept(offlineStates, card.id)

        // Each handler is remembered and only rebuilt when the card or its callback changes.
        val onOpen = remember(card, onOpenShared) { OpenShelfCard(card, onOpenShared) }
        val onPresent = remember(onPresentShared, card) { PresentShelfCard(onPresentShared, card) }
        val onPin = remember(onTogglePin, card) { ToggleShelfCardPin(onTogglePin, card) }

        ShelfRow(
            card,
            isNew,
            kept,
            onOpen,
            onPresent,
            onPin,
        )
    }
}
