package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

/** The user's own screens and the screens shared with them; a missing list decodes as empty. */
@Serializable
data class ScreensMineResponse(
    val screens: List<ScreenMineItem> = emptyList(),
    val shared: List<ScreenMineItem> = emptyList(),
)
