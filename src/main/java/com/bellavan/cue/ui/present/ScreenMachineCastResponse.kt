/*
 * Serializable cast reply with an optional room id and a results list that is empty when omitted.
 */
package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

@Serializable
data class ScreenMachineCastResponse(
    val roomId: String? = null,
    val results: List<ScreenCastResult> = emptyList()
)
