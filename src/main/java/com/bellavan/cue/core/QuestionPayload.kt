package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/** Wire shape of one question. */
@Serializable
internal data class QuestionPayload(
    val id: String? = null,
    val ts: Double? = null,
    val slide: Int? = null,
    val text: String? = null,
    val lang: String? = null,
    val name: String? = null,
)
