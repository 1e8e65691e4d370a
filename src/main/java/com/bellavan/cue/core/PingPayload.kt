package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/** Ping request body. */
@Serializable
internal data class PingPayload(val now: Double? = null)
