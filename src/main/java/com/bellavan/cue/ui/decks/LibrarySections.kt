package com.bellavan.cue.ui.decks

import com.bellavan.cue.core.Deck

/**
 * Library content split into its three top-level sections: **Pinned**, the
 * owned decks, then **Shared with me**.
 */
data class LibrarySections(
    val pinned: List<LibraryItem> = emptyList(),
    val owned: List<Deck> = emptyList(),
    val shared: List<ShelfCard> = emptyList()
) {
    /** True when all three sections are empty. */
    val isEmpty get() = pinned.isEmpty() && owned.isEmpty() && shared.isEmpty()

    /** The Pinned shelf only earns its place once something is pinned. */
    val showsPinnedSection get() = pinned.isNotEmpty()
}
