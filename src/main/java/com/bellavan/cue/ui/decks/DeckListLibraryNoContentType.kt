/*
 * Content-type function that yields null for any library item.
 */
package com.bellavan.cue.ui.decks

object DeckListLibraryNoContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
