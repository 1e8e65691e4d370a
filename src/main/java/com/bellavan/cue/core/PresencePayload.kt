package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/** Presence payload with an optional count. */
@Serializable
internal data class PresencePayload(val count: Int? = null)
