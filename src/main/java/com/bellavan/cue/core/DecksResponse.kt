/*
 * Wraps a list of decks for serialization; a missing decks field decodes as an empty list.
 */
package com.bellavan.cue.core

import kotlinx.serialization.Serializable

@Serializable
data class DecksResponse(
    val decks: List<Deck> = emptyList(),
)
