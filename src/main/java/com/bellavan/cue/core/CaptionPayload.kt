package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/**
 * A caption frame from the meeting.
 *
 * Single-language stream: [lang]+[text]. Multi-language: [texts] maps language → text.
 * [slide] tags which slide index these rows belong to.
 */
@Serializable
internal data class CaptionPayload(
    val ts: Double? = null,
    val lang: String? = null,
    val text: String? = null,
    val texts: Map<String, String>? = null,
    val final: Boolean? = null,
    /** Slide index this row belongs to. */
    val slide: Int? = null,
)
