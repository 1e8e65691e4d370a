/*
 * Converts a numeric index to Int and returns the key function's result for that element of items.
 */
package com.bellavan.cue.ui.decks

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Any?) -> Any {
    override fun invoke(index: Any?): Any {
        return key(items[(index as Number).toInt()])
    }
}
