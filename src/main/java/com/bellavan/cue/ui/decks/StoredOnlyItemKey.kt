/*
 * Turns a per-deck key function into the index-based form lazy lists take, applying it to the deck
 * at that position.
 */
package com.bellavan.cue.ui.decks

import com.bellavan.cue.core.Deck

internal class StoredOnlyItemKey(
    private val key: (Any) -> Any,
    private val items: List<Deck>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
