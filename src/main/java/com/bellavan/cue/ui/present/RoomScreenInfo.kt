/*
 * Serializable record of one screen; every field has a default, so input missing any key still
 * decodes.
 */
package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

@Serializable
data class RoomScreenInfo(
    val screenId: String = "",
    val label: String? = null,
    val displayName: String? = null,
    val since: Double = 0.0,
    val lastSeenAt: String? = null,
    val lang: String? = null,
)
