package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/**
 * Create body for a presentation ({ deckId }).
 */
@Serializable
data class PresentationCreateRequest(val deckId: String)
