package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/** Response to a collection save: `{ ok, saved }`. */
@Serializable
data class CollectionSaveResponse(
    val ok: Boolean = false,
    val saved: Boolean = false,
)
