package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/** Presentation returned by the server, with an optional room credential. */
@Serializable
data class PresentationResponse(
    val presentationId: String = "",
    val deckId: String? = null,
    val expiresAt: String? = null,
    val credential: RoomTokenResponse? = null,
    val reused: Boolean = false,
)
