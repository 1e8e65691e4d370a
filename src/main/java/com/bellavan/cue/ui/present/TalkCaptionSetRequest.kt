package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

/**
 * The request body for saving a Talk's caption set. Both the spoken language
 * and the caption languages are required.
 */
@Serializable
data class TalkCaptionSetRequest(
    val spoken: String,
    val langs: List<String>,
)
