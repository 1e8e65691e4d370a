/*
 * Holds one booking's display fields as an immutable kotlinx.serialization record, with screen and
 * deck ids, times, readiness and permission flags.
 */
package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when a key is absent, giving an empty
 * string, false or null.
 */
@Serializable
data class BookingView(
    val id: String = "",
    val screenId: String = "",
    val deckId: String = "",
    val state: String = "",
    val endsAt: Double? = null,
    val readyCurrent: Boolean = false,
    val readyVersionId: String? = null,
    val canCancel: Boolean = false,
    val seesScreen: Boolean = false,
    val deckTitle: String? = null,
    val startsAt: Double? = null,
)
