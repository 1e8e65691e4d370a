package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

/**
 * The caption set of a Talk: the spoken language, the chosen caption
 * languages, whether the set is saved, the offered and available languages,
 * and an optional cap. Every field has a default, so fields missing from the
 * input decode to their defaults, and fields still at their default are left
 * out when encoding.
 */
@Serializable
data class TalkCaptionSet(
    val spoken: String? = null,
    val langs: List<String> = emptyList(),
    val saved: Boolean = false,
    val offered: List<String> = emptyList(),
    val languages: List<String> = emptyList(),
    val cap: Int? = null,
)
