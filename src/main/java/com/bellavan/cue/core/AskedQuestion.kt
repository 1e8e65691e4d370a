package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/**
 * A declared question: id + author-declared `ts` + the sparse record-level lifecycle `status`.
 */
@Serializable
public data class AskedQuestion(
    /** The question's ASK id. */
    val id: String = "",
    /** The author-declared `ts`. */
    val ts: String? = null,
    /** The sparse record-level lifecycle status. */
    val status: String? = null,
)
