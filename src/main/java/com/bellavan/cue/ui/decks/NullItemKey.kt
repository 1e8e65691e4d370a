/*
 * A key function that ignores its argument and always returns null.
 */
package com.bellavan.cue.ui.decks

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
