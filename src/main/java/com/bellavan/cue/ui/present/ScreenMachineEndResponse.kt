package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

/**
 * Response to ending every screen of a machine.
 * Parsed leniently: [ok] may be absent and [ended] lists the ended screen ids.
 */
@Serializable
data class ScreenMachineEndResponse(
    val ok: Boolean? = null,
    val ended: List<String> = emptyList(),
)
