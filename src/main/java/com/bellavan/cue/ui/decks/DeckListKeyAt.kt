/*
 * Gives a list index's key by passing that item to the given key function.
 */
package com.bellavan.cue.ui.decks

class DeckListKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
