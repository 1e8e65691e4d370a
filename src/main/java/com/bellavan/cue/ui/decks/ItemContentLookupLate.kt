/*
 * Takes a numeric index, converts it with toInt, and returns contentType applied to that element
 * of items. The index must be within the list's range.
 */
package com.bellavan.cue.ui.decks

class ItemContentLookupLate(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? {
        return contentType(items[(index as Number).toInt()])
    }
}
