/*
 * Serializable cast result whose fields all have defaults, so missing keys decode to null or
 * false.
 */
package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

@Serializable
data class ScreenCastResponse(
    val roomId: String? = null,
    val alreadyBound: Boolean = false,
    val rebound: Boolean = false,
    val previousRoomId: String? = null,
)
