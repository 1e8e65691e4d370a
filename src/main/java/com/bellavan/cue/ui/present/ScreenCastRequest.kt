/*
 * Serializable screen-and-deck cast request; room and language default to null when omitted.
 */
package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

@Serializable
data class ScreenCastRequest(
    val screenId: String,
    val deckId: String,
    val roomId: String? = null,
    val lang: String? = null,
)
