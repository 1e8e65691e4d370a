package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/**
 * Request body for saving a deck to the user's collection.
 */
@Serializable
data class CollectionSaveRequest(
    /** The id of the deck being saved. */
    val deckId: String,
    /** The share key the deck was opened with, if any. */
    val shareKey: String? = null,
    /** Where the save came from, if known. */
    val from: String? = null,
)
