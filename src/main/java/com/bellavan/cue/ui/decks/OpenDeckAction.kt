/*
 * Binds one deck to an open callback, so invoking it with no arguments opens that deck by its id.
 */
package com.bellavan.cue.ui.decks

import com.bellavan.cue.core.Deck

private class OpenDeckAction(
    private val onOpenDeck: (String) -> Unit,
    private val deck: Deck,
) : () -> Unit {
    override fun invoke() {
        onOpenDeck(deck.id)
    }
}
