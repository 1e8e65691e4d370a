/*
 * Puts an owned deck and a shared shelf card behind one interface, so list code can read id,
 * title, pin state and tags without checking which kind it holds. Each property answers with a
 * when over the two subtypes, which needs no else branch because the interface is sealed.
 */
package com.bellavan.cue.ui.decks

import com.bellavan.cue.core.Deck

sealed interface LibraryItem {
    val id: String
        get() =
            when (this) {
                is Owned -> deck.id
                is Shared -> card.id
            }

    val title: String
        get() =
            when (this) {
                is Owned -> deck.title
                is Shared -> card.title
            }

    val isPinned: Boolean
        get() =
            when (this) {
                is Owned -> deck.isPinned
                is Shared -> card.isPinned
            }

    /**
     * Passed through unchanged from the deck or card, so it is null exactly when theirs is.
     */
    val pinnedAt: String?
        get() =
            when (this) {
                is Owned -> deck.pinnedAt
                is Shared -> card.pinnedAt
            }

    /**
     * An owned deck whose tags are null yields an empty list, so callers never get null here.
     */
    val tags: List<String>
        get() =
            when (this) {
                is Owned -> deck.tags.orEmpty()
                // Shared cards expose no tags.
                is Shared -> emptyList()
            }

    data class Owned(
        val deck: Deck,
    ) : LibraryItem

    data class Shared(
        val card: ShelfCard,
    ) : LibraryItem
}
