package com.bellavan.cue.ui.decks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

/**
 * Draws one shelf row per index. Every entry of items must be a ShelfCard.
 */
class ShelfItemContent(
    private val items: List<Any?>,
    private val newIds: Set<String>,
    private val onOpenShared: (ShelfCard) -> Unit,
    private val onPresentShared: (ShelfCard) -> Unit,
    private val onTogglePin: (String, Boolean) -> Unit,
    private val offlineStates: Map<String, OfflineState>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // A non-ShelfCard at this index throws ClassCastException here.
        val card = items[index] as ShelfCard
        val isNew = card.id in newIds
        val kept = `DeckList$kept`(offlineStates, card.id)

        // Each handler is remembered and only rebuilt when the card or its callback changes.
        val openChanged = composer.changedInstance(card) or composer.changed(onOpenShared)
        // The three rememberedValue reads use consecutive slots, so their order must stay fixed.
        var onOpen = composer.rememberedValue()
        // Composer.Empty means nothing is stored yet, so a handler is built even when no input
        // changed.
        if (openChanged || onOpen === Composer.Empty) {
            onOpen = OpenShelfCard(card, onOpenShared)
            composer.updateRememberedValue(onOpen)
        }

        // Non-short-circuit or makes both changed calls run, so each records its slot every time.
        val presentChanged = composer.changed(onPresentShared) or composer.changedInstance(card)
        var onPresent = composer.rememberedValue()
        if (presentChanged || onPresent === Composer.Empty) {
            onPresent = PresentShelfCard(onPresentShared, card)
            composer.updateRememberedValue(onPresent)
        }

        val pinChanged = composer.changed(onTogglePin) or composer.changedInstance(card)
        var onPin = composer.rememberedValue()
        if (pinChanged || onPin === Composer.Empty) {
            onPin = ToggleShelfCardPin(onTogglePin, card)
            composer.updateRememberedValue(onPin)
        }

        ShelfRow(
            card,
            isNew,
            kept,
            onOpen as () -> Unit,
            onPresent as () -> Unit,
            onPin as () -> Unit,
            composer,
            ShelfCard.`$stable`,
        )
    }
}
