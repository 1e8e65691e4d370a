package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/** Presence payload with an optional count. */
@Serializable
private data class PresencePayload(val count: Int? = null)
