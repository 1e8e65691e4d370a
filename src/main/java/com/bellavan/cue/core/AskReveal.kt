/*
 * Compile-time String constants, so modes travel as plain strings and not as an enum.
 */
package com.bellavan.cue.core

/** Reveal modes. */
object AskReveal {
    const val PRESENTER = "presenter"
    const val LIVE = "live"
}
