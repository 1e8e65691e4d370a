/*
 * Casts item to LibraryItem.Shared and hands its card to onPresentShared. This path does not check
 * isOpenable.
 */
package com.bellavan.cue.ui.decks

internal class PresentSharedCard(
    private val onPresentShared: (ShelfCard) -> Unit,
    private val item: LibraryItem,
) : () -> Unit {
    override fun invoke() {
        onPresentShared((item as LibraryItem.Shared).card)
    }
}
