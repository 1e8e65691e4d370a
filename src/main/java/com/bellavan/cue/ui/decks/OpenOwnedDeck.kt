/*
 * Casts item to LibraryItem.Owned and sends its deck's id to onOpenDeck. Any other item type fails
 * the cast.
 */
package com.bellavan.cue.ui.decks

internal class OpenOwnedDeck(
    private val onOpenDeck: (String) -> Unit,
    private val item: LibraryItem,
) : () -> Unit {
    override fun invoke() {
        onOpenDeck((item as LibraryItem.Owned).deck.id)
    }
}
