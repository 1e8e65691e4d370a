/*
 * Hands the stored card to onPresentShared on every call, whatever its isOpenable flag.
 */
package com.bellavan.cue.ui.decks

internal class PresentShelfCard(
    private val onPresentShared: (ShelfCard) -> Unit,
    private val card: ShelfCard,
) : () -> Unit {
    override fun invoke() {
        onPresentShared(card)
    }
}
