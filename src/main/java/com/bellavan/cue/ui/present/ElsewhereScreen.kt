package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

/** One screen a presentation is shown on elsewhere. */
@Serializable
data class ElsewhereScreen(
    val screenId: String = "",
    val label: String? = null,
    val displayName: String? = null,
    val roomId: String = "",
    val since: Double = 0.0,
    val online: Boolean = false,
)
