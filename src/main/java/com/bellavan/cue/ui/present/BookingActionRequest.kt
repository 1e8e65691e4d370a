/*
 * Serializable payload naming one booking and a free-form action string for it.
 */
package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

@Serializable
data class BookingActionRequest(
    val bookingId: String,
    val action: String,
)
