package com.bellavan.cue.ui.present

/**
 * Gate for the `'move'` report: tells whether a reported position counts as
 * actual motion.
 *
 * [isMove] reports whether a report counts as motion: a brand-new session
 * (a generation value other than the last one) or an `(s, i)` pair other than
 * the last one. [reset] forgets both, so the next report counts.
 */
class ReportMoveGate {
    private var generation: Int? = null
    private var last: Pair<Int, Int>? = null

    /** Invalidates the last generation/position state, so the next
     *  [isMove] call treats its own pair and generation as a fresh
     *  session's first observation (always a move). */
    fun reset() {
        generation = null
        last = null
    }

    /** Reports whether the `(slideIndex, stepIndex)` at `generation` counts
     *  as actual motion since the last observation.
     *  The first report of a (new) generation establishes a baseline and
     *  always counts; a change of pair within one generation also counts.
     *  Only repeating the exact same pair under the same generation does not. */
    fun isMove(
        slideIndex: Int,
        stepIndex: Int,
        generation: Int,
    ): Boolean {
        val pair = slideIndex to stepIndex
        val expectedGeneration = this.generation
        val moved: Boolean
        // Any generation change re-baselines, e.g. (2, 0) at generation 1 and then (2, 0) at
        // generation 2 counts as a move.
        if (expectedGeneration == null || expectedGeneration != generation || last == null) {
            this.generation = generation
            last = pair
            moved = true
        } else {
            // Pairs compare by value, so (3, 1) after (3, 1) is no move while (3, 2) is one.
            val differs = last != pair
            last = pair
            moved = differs
        }
        return moved
    }
}
