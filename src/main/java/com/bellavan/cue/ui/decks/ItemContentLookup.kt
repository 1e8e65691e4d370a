/*
 * Converts a numeric index to an Int, picks that element of items and returns contentType's result
 * for it. A non-numeric index fails the cast.
 */
package com.bellavan.cue.ui.decks

class ItemContentLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? {
        return contentType(items[(index as Number).toInt()])
    }
}
