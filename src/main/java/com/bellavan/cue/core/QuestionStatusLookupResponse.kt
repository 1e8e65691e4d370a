/*
 * Serializable map of id to status; an absent field decodes as an empty map.
 */
package com.bellavan.cue.core

import kotlinx.serialization.Serializable

@Serializable
data class QuestionStatusLookupResponse(
    val statuses: Map<String, String> = emptyMap(),
)
