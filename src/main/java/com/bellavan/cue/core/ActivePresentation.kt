package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/** A presentation in progress: its deck, room and start time. */
@Serializable
data class ActivePresentation(val deckId: String, val roomId: String, val startedAtMs: Long)
