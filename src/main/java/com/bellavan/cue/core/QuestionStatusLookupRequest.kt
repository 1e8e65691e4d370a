/*
 * Serializable request pairing a token with the list of ids whose statuses are wanted.
 */
package com.bellavan.cue.core

import kotlinx.serialization.Serializable

@Serializable
data class QuestionStatusLookupRequest(
    val token: String,
    val ids: List<String>,
)
