package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

/**
 * What to listen for. An ARRAY of phrases (not one keyword), with an
 * optional version and capture context.
 */
@Serializable
data class CaptionPhrases(
    val phrases: List<String>,
    val version: String? = null,
    val captureContext: String? = null,
) {
    /** Non-empty phrases of at most 400 characters each, at most 100 phrases. */
    val bounded: List<String>
        get() = phrases.filter { it.isNotEmpty() && it.length <= 400 }.take(100)
}
