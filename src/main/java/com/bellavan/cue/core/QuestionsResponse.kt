/*
 * Wraps the decoded list of talk questions.
 */
package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/**
 * A missing questions field decodes as an empty list.
 */
@Serializable
internal data class QuestionsResponse(
    val questions: List<TalkQuestion> = emptyList(),
)
