/*
 * Adapts a per-deck content-type function to the index-based form lazy lists take, applying it to
 * items[index]; an out-of-range index throws.
 */
package com.bellavan.cue.ui.decks

import com.bellavan.cue.core.Deck

internal class StoredOnlyContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Deck>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
