/*
 * Sends the deck's id with the inverse of isPinned, so a pinned deck sends false.
 */
package com.bellavan.cue.ui.decks

import com.bellavan.cue.core.Deck

internal class ToggleDeckPin(
    private val onTogglePin: (String, Boolean) -> Unit,
    private val deck: Deck,
) : () -> Unit {
    override fun invoke() {
        onTogglePin(deck.id, !deck.isPinned)
    }
}
