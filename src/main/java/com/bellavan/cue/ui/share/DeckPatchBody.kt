/*
 * Serializable body with an optional access string and a token-rotation flag; either can be left
 * null.
 */
package com.bellavan.cue.ui.share

import kotlinx.serialization.Serializable

@Serializable
data class DeckPatchBody(
    val access: String? = null,
    val rotateShareToken: Boolean? = null,
)
