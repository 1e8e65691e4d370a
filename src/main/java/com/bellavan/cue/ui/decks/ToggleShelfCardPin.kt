/*
 * Sends the card's id with the negation of isPinned, so a pinned card sends false.
 */
package com.bellavan.cue.ui.decks

internal class ToggleShelfCardPin(
    private val onTogglePin: (String, Boolean) -> Unit,
    private val card: ShelfCard,
) : () -> Unit {
    override fun invoke() {
        onTogglePin(card.id, !card.isPinned)
    }
}
