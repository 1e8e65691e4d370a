package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/** Blackout toggle payload. */
@Serializable
data class BlackoutPayload(val on: Boolean? = null)
