/*
 * Ignores the item it receives and returns null for every input.
 */
package com.bellavan.cue.ui.decks

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
