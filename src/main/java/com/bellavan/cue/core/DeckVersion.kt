/*
 * Serializable deck version record; every field is optional and nullable.
 */
package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/**
 * Null defaults let bodies missing any key still decode.
 */
@Serializable
data class DeckVersion(
    val id: String? = null,
    val createdAt: String? = null,
    val artifactKey: String? = null,
    val artifactUrl: String? = null,
)
