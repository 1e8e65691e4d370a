package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/** Serializable join-QR state: whether the code is shown and at which size. */
@Serializable
internal data class JoinQrPayload(
    val show: Boolean? = null,
    val size: String? = null,
)
