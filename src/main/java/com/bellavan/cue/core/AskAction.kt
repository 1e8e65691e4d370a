package com.bellavan.cue.core

/** Action names used as string constants. */
object AskAction {
    /**
     * Compile-time string constants, so they can be used in annotations and when branches.
     */
    const val OPEN = "open"
    const val REOPEN = "reopen"
    const val REVEAL = "reveal"
    const val DISCARD = "discard"
    const val CLOSE = "close"
}
