package com.bellavan.cue.core

import kotlin.math.pow

/**
 * Pure pacing policy for [LibraryEventsClient]'s reconnect loop.
 */
public object LibraryEventsPolicy {
    /** Exponential backoff capped at [MAX_BACKOFF_MS], clamped to end its climb at a failure streak of
     * [MAX_EXPONENT]. A streak of 0 or less → 0 (reconnect immediately). */
    public fun backoffMs(failureStreak: Int): Long {
        if (failureStreak <= 0) return 0L
        // Capping the exponent keeps pow bounded for very long streaks.
        val exp = minOf(failureStreak, MAX_EXPONENT)
        // Streak 3 gives 8000 ms; streak 5 gives min(30000, 32000) = 30000 ms.
        return minOf(MAX_BACKOFF_MS.toDouble(), 2.0.pow(exp.toDouble()) * BASE_BACKOFF_MS).toLong()
    }

    private const val BASE_BACKOFF_MS = 1_000L
    const val MAX_BACKOFF_MS = 30_000L
    private const val MAX_EXPONENT = 5 // 2s → 4s → 8s → 16s → 30s cap (2^5=32 ≥ 30 clamp)
}
