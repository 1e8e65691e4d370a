package com.bellavan.cue.core

import kotlinx.serialization.Serializable

/**
 * Timer state. The caller supplies the local clock (`deviceNowMs`) and a
 * clock skew so [elapsedMs] can be computed against a skew-adjusted "now".
 */
@Serializable
data class TimerState(
    val running: Boolean = false,
    val base: Double = 0.0,
    val startedAt: Double? = null,
    val now: Double? = null,
) {
    /**
     * @param deviceNowMs this device's current time in milliseconds.
     * @param skewMs clock offset added to [deviceNowMs].
     */
    fun elapsedMs(deviceNowMs: Double, skewMs: Double): Double {
        // Paused or never started: only the banked base counts, never below zero.
        if (!running || startedAt == null) return maxOf(0.0, base)
        val sharedNow = deviceNowMs + skewMs // apply the skew to the local clock
        // E.g. base 1000, startedAt 5000, shared now 7000 gives 3000; the clamp yields 0 if skewed
        // now precedes startedAt.
        return maxOf(0.0, base + (sharedNow - startedAt))
    }
}
