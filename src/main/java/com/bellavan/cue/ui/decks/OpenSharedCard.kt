/*
 * Casts item to LibraryItem.Shared, then forwards its card to onOpenShared only when the card's
 * isOpenable is true. Otherwise the call does nothing.
 */
package com.bellavan.cue.ui.decks

internal class OpenSharedCard(
    private val item: LibraryItem,
    private val onOpenShared: (ShelfCard) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if ((item as LibraryItem.Shared).card.isOpenable) {
            onOpenShared((item as LibraryItem.Shared).card)
        }
    }
}
