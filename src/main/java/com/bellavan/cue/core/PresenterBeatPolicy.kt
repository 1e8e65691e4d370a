package com.bellavan.cue.core

/**
 * The pure-logic slice of the presenter heartbeat: the 5 s beat cadence,
 * suppression for a suspended participant, the 401/403 → stop-beating
 * reaction, and the outcome-class metric vocabulary. The timer shell lives in
 * `PresenterBeatScheduler`.
 */
object PresenterBeatPolicy {

    /** Beat every 5 s while visible. */
    const val INTERVAL_MS: Long = 5_000L

    /** What the scheduler should do after observing a status. */
    enum class Reaction {
        /** Keep beating; a failed beat self-heals on the next tick. */
        Continue,

        /** The credential is dead (401/403): stop this participant's beating until it changes. */
        SuspendParticipant,
    }

    /** 401 and 403 stop beating; everything else (incl. 404 and 5xx) continues. */
    fun reaction(status: Int): Reaction =
        if (status == 401 || status == 403) Reaction.SuspendParticipant else Reaction.Continue

    /**
     * The send decision. [suspendedParticipant] is the participantId whose
     * credential was rejected. A different participant is never suppressed.
     */
    fun shouldSend(
        beating: Boolean,
        participant: String?,
        ended: Boolean,
        suspendedParticipant: String?,
    ): Boolean {
        if (!beating) return false
        if (participant == null) return false
        if (ended) return false
        // A null suspendedParticipant never equals the non-null participant, so nothing is
        // suppressed then.
        return participant != suspendedParticipant
    }

    /**
     * The metric value: `"ok"` / `"unreachable"` / `"5xx"` /
     * `"<status>"` (401, 403, 404, …).
     */
    fun outcomeClass(status: Int): String = when {
        // Checked first, so any 2xx maps to "ok", e.g. 204 → "ok".
        status in 200..299 -> "ok"
        // Every negative status shares this one bucket.
        status < 0 -> "unreachable"
        // All of 500 and up share one bucket; 404 and other 4xx fall through as their number.
        status >= 500 -> "5xx"
        else -> status.toString()
    }
}
