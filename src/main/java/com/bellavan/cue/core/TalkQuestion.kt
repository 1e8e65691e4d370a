package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/** One audience question on a talk. */
@Serializable
data class TalkQuestion(
    val id: String = "",
    val ts: String = "",
    val slide: Int? = null,
    val text: String = "",
    val lang: String? = null,
    val name: String? = null,
    val status: String = "queued",
)
