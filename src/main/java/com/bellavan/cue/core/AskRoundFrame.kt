/*
 * Immutable round snapshot with status, reveal flag and an aggregate defaulting to null.
 */
package com.bellavan.cue.core

data class AskRoundFrame(
    val round: Int,
    val n: Int,
    val status: String,
    val revealed: Boolean,
    val agg: AskAggregate? = null,
)
