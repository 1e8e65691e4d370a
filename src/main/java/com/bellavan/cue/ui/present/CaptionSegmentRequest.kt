package com.bellavan.cue.ui.present

import kotlinx.serialization.Serializable

/**
 * Body for a caption segment post: `token`, `room`, `lang`, `text`, `ts`, and the required `final`.
 * `texts`/`want`/`slide` are optional and default to empty / null.
 */
@Serializable
data class CaptionSegmentRequest(
    val token: String,
    val room: String,
    val lang: String,
    val text: String,
    val ts: Long,
    val `final`: Boolean,
    val texts: Map<String, String> = emptyMap(),
    val want: List<String> = emptyList(),
    val slide: Int? = null,
)
