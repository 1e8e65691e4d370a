/*
 * Decodes a serialized shelf payload into its cards, using an empty list when "cards" is missing.
 */
package com.bellavan.cue.ui.decks

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShelfResponse(
    @SerialName("cards") private val rawCards: List<ShelfCard> = emptyList(),
) {
    /**
     * Filtered again on every access, so cards whose id is empty never reach callers.
     */
    val cards: List<ShelfCard> get() = rawCards.filter { it.id.isNotEmpty() }
}
