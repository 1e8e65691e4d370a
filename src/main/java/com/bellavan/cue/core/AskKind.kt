/*
 * Lists the five Ask kind strings and checks a kind against them.
 */
package com.bellavan.cue.core

/** Ask kind values. */
object AskKind {
    const val CHOICE: String = "choice"
    const val MULTI: String = "multi"
    const val SCALE: String = "scale"
    const val NUMBER: String = "number"
    const val RANK: String = "rank"

    /**
     * Matches exactly, so any other casing returns false.
     */
    fun isKnown(kind: String): Boolean = kind == CHOICE || kind == MULTI || kind == SCALE || kind == NUMBER || kind == RANK
}
