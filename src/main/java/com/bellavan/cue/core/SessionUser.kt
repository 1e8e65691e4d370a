package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/**
 * The signed-in account. Either field may be absent; both default to null.
 */
@Serializable
data class SessionUser(
    val email: String? = null,
    val name: String? = null,
)
