/*
 * Module-internal serializable id and status pair; both default to null when absent.
 */
package com.bellavan.cue.core

import kotlinx.serialization.Serializable

@Serializable
internal data class QuestionStatusPayload(
    val id: String? = null,
    val status: String? = null,
)
