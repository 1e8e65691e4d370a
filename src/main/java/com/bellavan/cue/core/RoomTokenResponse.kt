package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/**
 * Only `token` is required; every other field is optional and
 * defaults to null when it is absent.
 */
@Serializable
data class RoomTokenResponse(
    val token: String,
    val role: String? = null,
    val participantId: String? = null,
    val presentationId: String? = null,
    val exp: Double? = null,
    val access: String? = null,
    val transcribed: Boolean? = null,
    val showMadeWith: Boolean? = null,
)
