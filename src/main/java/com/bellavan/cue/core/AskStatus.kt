package com.bellavan.cue.core

/** The statuses an ask can have. */
object AskStatus {
    /**
     * String constants rather than an enum, compared by value against plain status strings.
     */
    const val OPEN = "open"
    const val CLOSED = "closed"
}
