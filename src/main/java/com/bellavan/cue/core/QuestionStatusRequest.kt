/*
 * Holds one status string that kotlinx.serialization can encode and decode.
 */
package com.bellavan.cue.core

import kotlinx.serialization.Serializable

@Serializable
data class QuestionStatusRequest(
    val status: String
)
