/*
 * Casts the index to Number, reads items at its Int value and passes that element to key. The key
 * it returns is non-null.
 */
package com.bellavan.cue.ui.decks

class ItemKeyLookupLate(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Any?) -> Any {
    override fun invoke(index: Any?): Any {
        return key(items[(index as Number).toInt()])
    }
}
