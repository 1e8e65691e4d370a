package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/**
 * Defaults let a body missing either field still decode, reading as false.
 */
@Serializable
data class PresentationRevokeResponse(
    // Whether the revoke was recorded; absent means false.
    val revoked: Boolean = false,
    // Whether the immediate Realtime eviction was delivered; absent means false.
    val realtimeEvicted: Boolean = false,
)
