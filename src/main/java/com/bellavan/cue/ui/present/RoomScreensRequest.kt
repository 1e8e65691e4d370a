/*
 * Serializable room and deck identifier pair; neither has a default, so decoding needs both keys.
 */
package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

@Serializable
data class RoomScreensRequest(
    val roomId: String,
    val deckId: String,
)
