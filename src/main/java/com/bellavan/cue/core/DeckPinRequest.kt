package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/** A deck pin request body: `{"pinned": bool}`. */
@Serializable
internal data class DeckPinRequest(
    val pinned: Boolean,
)
