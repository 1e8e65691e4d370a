package com.bellavan.cue.core

/**
 * An account remembered on the device: its e-mail and digest.
 */
data class RememberedAccount(
    val email: String,
    val digest: String,
)
