package com.bellavan.cue.core

/**
 * Client-side rate limit for reaction sends: at most one reaction per
 * [MIN_INTERVAL_MS].
 */
object NetworkReactPolicy {
    /**
     * With the last send at 1000.0, a send at 6000.0 is allowed and one at 5999.0 is not.
     */
    const val MIN_INTERVAL_MS = 5000.0

    /** `true` when nothing was sent yet or at least [MIN_INTERVAL_MS] has
     *  passed since the last send (`nowMs - last >= 5000` is allowed). */
    fun shouldReact(lastReactedAtMs: Double?, nowMs: Double): Boolean =
        lastReactedAtMs?.let { nowMs - it >= MIN_INTERVAL_MS } ?: true
}
