package com.bellavan.cue.ui.decks

import com.bellavan.cue.core.Deck
import kotlinx.serialization.Serializable

/**
 * What we persist between launches for the Library — the decks plus the
 * shelf, stamped with the account that fetched them.
 */
@Serializable
data class LibrarySnapshot(
    val account: String,
    val decks: List<Deck> = emptyList(),
    val shelf: List<ShelfCard> = emptyList()
)
