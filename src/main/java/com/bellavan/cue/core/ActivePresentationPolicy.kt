package com.bellavan.cue.core

/**
 * The liveness bound on the local active presentation pointer.
 *
 * The pointer is **only a hint** persisted on this device so a run can offer to resume after
 * the process is gone. This bound only decides whether the cached pointer is worth asking
 * about at all.
 */
object ActivePresentationPolicy {
    /** Eight hours: nothing older is treated as plausibly live. */
    const val TTL_MS: Long = 8L * 60 * 60 * 1000

    /** True when a run started at [startedAtMs] is still plausibly live at [nowMs]. */
    fun isPlausiblyAlive(startedAtMs: Long, nowMs: Long): Boolean =
        nowMs < startedAtMs + TTL_MS
}
