package com.bellavan.cue.core

/** The responder's own value for an Ask, scoped to a round. */
data class AskMine(
    val round: Int,
    val value: AskValue,
)
