/*
 * Serializable payload pairing a screen ID with a deck ID to request a booking.
 */
package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

@Serializable
data class BookingCreateRequest(
    val screenId: String,
    val deckId: String,
)
