package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

/** Azure speech token for captions. */
@Serializable
data class AzureCaptionToken(
    val token: String,
    val region: String,
    val capture: Boolean = false,
    val lid: Boolean = false,
)
