package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/** A collect toggle payload. */
@Serializable
internal data class CollectPayload(val show: Boolean? = null)
