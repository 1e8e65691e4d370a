package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

/*
 * Reply to the bookings list request. A missing `bookings` field decodes to an empty list
 * instead of failing.
 */
@Serializable
data class BookingsListResponse(val bookings: List<BookingView> = emptyList())
