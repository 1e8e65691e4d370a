/*
 * Forwards the stored card to onOpenShared only when isOpenable is true. Otherwise a call does
 * nothing.
 */
package com.bellavan.cue.ui.decks

internal class OpenShelfCard(
    private val card: ShelfCard,
    private val onOpenShared: (ShelfCard) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (card.isOpenable) {
            onOpenShared(card)
        }
    }
}
