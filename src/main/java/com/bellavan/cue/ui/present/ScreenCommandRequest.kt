/*
 * Serializable request pairing a screen ID with a command string, both required.
 */
package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

@Serializable
data class ScreenCommandRequest(
    val screenId: String,
    val command: String,
)
