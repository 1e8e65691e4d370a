/*
 * Holds the three question status strings; isKnown accepts only exact, case-sensitive matches.
 */
package com.bellavan.cue.core

object QuestionStatus {
    const val QUEUED = "queued"
    const val ANSWERED = "answered"
    const val DISMISSED = "dismissed"

    fun isKnown(status: String): Boolean = status == QUEUED || status == ANSWERED || status == DISMISSED
}
