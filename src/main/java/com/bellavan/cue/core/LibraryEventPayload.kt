package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/**
 * Payload describing a deck-library event, with `reason`/`deckId`/`at` fields.
 *
 * The fields are nullable and defaulted so a payload missing any of them
 * still decodes.
 */
@Serializable
data class LibraryEventPayload(
    /** Cause of the event. */
    val reason: String? = null,
    /** The affected deck's id. */
    val deckId: String? = null,
    /** Timestamp of the event. */
    val at: String? = null,
)
