package com.bellavan.cue.core

import kotlinx.serialization.Serializable

// Missing fields default so a partial body still decodes.
@Serializable
data class DeckPinResponse(
    val ok: Boolean = false,
    val pinned: Boolean? = null,
    val pinnedAt: String? = null,
)
