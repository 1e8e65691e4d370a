package com.bellavan.cue.core

/** One library change event: why it happened ([reason]), the deck it
 *  concerns if any, and when. */
data class LibraryEvent(
    val reason: String,
    val deckId: String? = null,
    val at: String? = null,
)
