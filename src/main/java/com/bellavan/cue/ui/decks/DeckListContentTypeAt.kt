/*
 * Gives a list index's content type by passing that item to the given function.
 */
package com.bellavan.cue.ui.decks

class DeckListContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
