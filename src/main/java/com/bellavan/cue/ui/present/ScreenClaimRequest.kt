/*
 * Serializable request holding a nonce and deck ID, plus an optional room and language.
 */
package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

@Serializable
data class ScreenClaimRequest(
    val nonce: String,
    val deckId: String,
    val roomId: String? = null,
    val lang: String? = null,
)
