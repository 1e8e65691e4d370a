/*
 * When invoked, passes the id of the captured deck to onOpenDeck.
 */
package com.bellavan.cue.ui.decks

import com.bellavan.cue.core.Deck

internal class OpenDeck(
    private val onOpenDeck: (String) -> Unit,
    private val deck: Deck,
) : () -> Unit {
    override fun invoke() {
        onOpenDeck(deck.id)
    }
}
