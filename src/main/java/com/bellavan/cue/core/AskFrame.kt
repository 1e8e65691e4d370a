/*
 * Holds one Ask's wire state as an immutable value, with open and closed checks derived from its
 * status.
 */
package com.bellavan.cue.core

/** Wire `AskFrame`: the state of a single Ask. */
data class AskFrame(
    val askId: String,
    val round: Int,
    val kind: String,
    val status: String,
    val revealed: Boolean,
    val n: Int,
    val floor: Int = 0,
    val rev: Long,
    val slide: Int? = null,
    val agg: AskAggregate? = null,
    val rounds: List<AskRoundFrame> = emptyList(),
) {
    /**
     * These are exact, case-sensitive matches, so any status other than "open" or "closed" makes
     * both checks false.
     */
    val isOpen: Boolean get() = status == "open"
    val isClosed: Boolean get() = status == "closed"
}
