/*
 * Pure decisions about room credentials: how long a minted token lives, when it should be rotated,
 * and how to react to evictions, HTTP statuses and network changes. Each function depends only on
 * its arguments and the constants here, so callers pass the clock value and connection flags in
 * themselves.
 */
package com.bellavan.cue.core

/**
 * Pure decisions for room-credential rotation.
 */
object RoomCredentialPolicy {

    /** Default lifetime of a minted token. */
    const val DEFAULT_TTL_MS = 5 * 60_000.0
    /**
     * A computed lifetime at or below this is rejected in favour of the default.
     */
    const val MIN_USABLE_LEAD_MS = 5 * 1_000.0

    const val ROTATE_FRACTION = 0.55
    const val ROTATION_LEAD_MS = 20 * 1_000.0
    const val FOREGROUND_STALE_MS = 12 * 1_000.0
    const val ROTATION_RETRY_MS = 15 * 1_000L
    const val SHORT_STREAM_MS = 2 * 1_000.0
    const val TERMINAL_FAILURE_STREAK = 10

    /** Lifetime from a mint `exp` (Unix SECONDS); outside (5s,5min] the default is used. */
    fun lifetimeMs(expSeconds: Double?, nowMs: Double): Double =
        if (expSeconds == null) {
            DEFAULT_TTL_MS
        } else {
            val ttl = expSeconds * 1_000 - nowMs
            // For example, an exp 120s ahead keeps 120000; an exp already past gives a negative
            // ttl and falls back to 300000.
            if (ttl <= MIN_USABLE_LEAD_MS || ttl > DEFAULT_TTL_MS) DEFAULT_TTL_MS else ttl
        }

    /** When rotation falls due: mid-lifetime, never later than TTL − lead, never before mint. */
    fun rotationDeadlineMs(mintedAtMs: Double, expiresAtMs: Double): Double {
        val lifetime = maxOf(0.0, expiresAtMs - mintedAtMs)
        // For example, a 300000 lifetime gives 165000 after mint, while 30000 gives 10000 (expiry
        // minus lead). Under 20s, expiry minus lead falls before mint, so the mint time is used
        // and rotation is due at once.
        return maxOf(mintedAtMs, minOf(mintedAtMs + lifetime * ROTATE_FRACTION, expiresAtMs - ROTATION_LEAD_MS))
    }

    fun isDue(mintedAtMs: Double, expiresAtMs: Double, nowMs: Double): Boolean =
        nowMs >= rotationDeadlineMs(mintedAtMs, expiresAtMs)

    enum class Eviction { StopAndRemint, RetireOutgoing }

    /**
     * Only a "replaced" eviction of a stream that is not current retires it; every other case
     * stops and remints.
     */
    fun eviction(reason: String?, isCurrentStream: Boolean): Eviction =
        if (!isCurrentStream && reason == "replaced") Eviction.RetireOutgoing else Eviction.StopAndRemint

    fun replaces(joining: String, lastOpened: String?): String? =
        if (lastOpened.isNullOrEmpty() || lastOpened == joining) null else lastOpened

    enum class Reaction { Remint, Throttle, Retry }

    fun reaction(status: Int): Reaction = when (status) {
        401, 403, 409, 410 -> Reaction.Remint
        429 -> Reaction.Throttle
        else -> Reaction.Retry
    }

    fun backoffMs(failureStreak: Int, reaction: Reaction): Long {
        if (failureStreak <= 0) return if (reaction == Reaction.Throttle) 5_000L else 0L
        // For example, Retry with streak 3 waits 3000, streak 15 is capped at 10000, and Throttle
        // with streak 2 gets the 5000 floor.
        val step = minOf(TERMINAL_FAILURE_STREAK.toDouble(), failureStreak.toDouble()) * 1_000.0
        val floor = if (reaction == Reaction.Throttle) 5_000.0 else 1_000.0
        return maxOf(floor, step).toLong()
    }

    enum class NetworkReaction { Ignore, RotateInPlace, Rebuild }

    fun networkReaction(status: RoomClient.Status, rotating: Boolean, handoffPending: Boolean): NetworkReaction = when {
        status == RoomClient.Status.Idle -> NetworkReaction.Ignore
        rotating || handoffPending -> NetworkReaction.Ignore
        status == RoomClient.Status.Connected -> NetworkReaction.RotateInPlace
        else -> NetworkReaction.Rebuild
    }

    /** Whether a failure streak is terminal. */
    fun isTerminal(failureStreak: Int): Boolean = failureStreak >= TERMINAL_FAILURE_STREAK
}
