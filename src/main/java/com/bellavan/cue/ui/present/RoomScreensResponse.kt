package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

/**
 * Screens of a room: `screens` for the room itself, `elsewhere` for screens
 * listed separately. Both default to empty when absent from the payload.
 */
@Serializable
data class RoomScreensResponse(
    val screens: List<RoomScreenInfo> = emptyList(),
    val elsewhere: List<ElsewhereScreen> = emptyList(),
)
