/*
 * Serializable wrapper whose booking defaults to null when the field is absent.
 */
package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

@Serializable
data class BookingResponse(
    val booking: BookingView? = null,
)
