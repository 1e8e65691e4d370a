/*
 * Content-type function that returns null for every item it gets.
 */
package com.bellavan.cue.ui.decks

object DeckListDeckNoContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
