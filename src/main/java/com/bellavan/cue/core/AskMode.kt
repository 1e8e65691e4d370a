/*
 * Holds the Ask mode strings: sample, live and off.
 */
package com.bellavan.cue.core

/** Ask mode values. */
object AskMode {
    const val SAMPLE: String = "sample"
    const val LIVE: String = "live"
    const val OFF: String = "off"
}
