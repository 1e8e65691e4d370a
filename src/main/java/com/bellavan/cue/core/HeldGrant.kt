/*
 * Serializable record tying a deck, version and URL to an account, with minted and last-extended
 * times.
 */
package com.bellavan.cue.core

import kotlinx.serialization.Serializable

@Serializable
data class HeldGrant(
    val deckId: String,
    val versionId: String,
    val url: String,
    val mintedAtMs: Long,
    val lastExtendedAtMs: Long,
    val account: String,
)
