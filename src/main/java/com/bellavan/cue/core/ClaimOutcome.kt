package com.bellavan.cue.core

/** Result of a claim call. */
sealed interface ClaimOutcome {
    data object Claimed : ClaimOutcome
    /**
     * Held carries the current holder's id; surface may be null and must be handled.
     */
    data class Held(val holderId: String, val surface: String?) : ClaimOutcome
}
