package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

/** Request body for the bookings list; `deckId` is required. */
@Serializable
data class BookingsListRequest(val deckId: String)
