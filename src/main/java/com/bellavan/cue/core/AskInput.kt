package com.bellavan.cue.core

/** Input mode values: inline or sheet. */
object AskInput {
    /**
     * These are plain strings, and nothing here limits a field to these two values.
     */
    const val INLINE: String = "inline"
    const val SHEET: String = "sheet"
}
