package com.bellavan.cue.ui.author

import kotlinx.serialization.Serializable

/** The `{deckId, jobId}` pair identifying an authoring job. */
@Serializable
data class AuthorJobHandle(
    val deckId: String = "",
    val jobId: String = "",
)
