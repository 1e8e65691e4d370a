/*
 * Casts item to LibraryItem.Shared, then sends its card id with the negation of isPinned. Any
 * other item type fails the cast.
 */
package com.bellavan.cue.ui.decks

internal class ToggleSharedPin(
    private val onTogglePin: (String, Boolean) -> Unit,
    private val item: LibraryItem,
) : () -> Unit {
    override fun invoke() {
        onTogglePin(
            (item as LibraryItem.Shared).card.id,
            !(item as LibraryItem.Shared).card.isPinned,
        )
    }
}
