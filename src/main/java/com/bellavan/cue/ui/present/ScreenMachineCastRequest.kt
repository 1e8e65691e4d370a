/*
 * Serializable request that sends a machine and deck with an all-displays flag; room and language
 * may be omitted and then stay null.
 */
package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

@Serializable
data class ScreenMachineCastRequest(
    val machineId: String,
    val allDisplays: Boolean,
    val deckId: String,
    val roomId: String? = null,
    val lang: String? = null,
)
