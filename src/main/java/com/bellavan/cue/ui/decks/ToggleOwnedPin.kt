/*
 * Casts item to LibraryItem.Owned, then sends its deck id with the negation of isPinned. Any other
 * item type fails the cast.
 */
package com.bellavan.cue.ui.decks

internal class ToggleOwnedPin(
    private val onTogglePin: (String, Boolean) -> Unit,
    private val item: LibraryItem,
) : () -> Unit {
    override fun invoke() {
        onTogglePin(
            (item as LibraryItem.Owned).deck.id,
            !(item as LibraryItem.Owned).deck.isPinned,
        )
    }
}
