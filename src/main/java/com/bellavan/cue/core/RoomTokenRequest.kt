/*
 * Serializable record of a deck id, room and role, all required strings.
 */
package com.bellavan.cue.core

import kotlinx.serialization.Serializable

@Serializable
data class RoomTokenRequest(
    val deckId: String,
    val room: String,
    val role: String,
)
