/*
 * Serializable reply with one optional room ID that defaults to null.
 */
package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

@Serializable
data class ScreenClaimResponse(
    val roomId: String? = null,
)
