/*
 * Serializable question submission: token and text are required, while slide, lang and name
 * default to null.
 */
package com.bellavan.cue.core

import kotlinx.serialization.Serializable

@Serializable
data class AskQuestionRequest(
    val token: String,
    val text: String,
    val slide: Int? = null,
    val lang: String? = null,
    val name: String? = null,
)
