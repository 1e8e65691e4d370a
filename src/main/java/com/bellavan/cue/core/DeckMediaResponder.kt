package com.bellavan.cue.core

/**
 * Maps media-tier reports to at most one media-url delivery per tier per generation.
 * Answers only when the report asks for media urls, or when this generation is owed an
 * answer (something was answered before, or [answerUnasked]) and nothing was answered yet.
 * An injected clock drives the refetch guards: a success mutes refetching briefly, a failure
 * backs off longer, and a cached map within [REFRESH_MARGIN_MS] of its expiry is refetched.
 */
class DeckMediaResponder(
    private val answerUnasked: Boolean = false,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private var generation: Int? = null
    private var answeredAny = false
    private var answeredThis = false
    private var owed = false
    private val deliveredThis = HashSet<String>()
    private val cache = HashMap<String, DeckMediaUrls>()

    /** When each tier's next fetch may start (no attempt before this — backoff AND loop guard). */
    private val busyUntil = HashMap<String, Long>()

    fun onReport(tier: String?, needsMediaUrls: Boolean, generation: Int): Action {
        if (!MediaTiers.isTier(tier)) return Action.None
        tier!!
        if (this.generation != generation) {
            this.generation = generation // new generation: re-evaluate ownership
            // Once any generation got an answer, every later generation is owed one, even unasked.
            owed = answeredAny || answerUnasked
            answeredThis = false
            deliveredThis.clear()
            // A new generation may fetch at once, even right after a failure.
            busyUntil.clear() // the old backoff is moot (the cache survives)
        }
        // Unasked reports get at most one answer per generation, and only when that generation is
        // owed one.
        if (!needsMediaUrls && (!owed || answeredThis)) return Action.None
        val now = now()
        val hit = cache[tier]
        // Each tier's cached map is served at most once per generation; a repeat report falls
        // through to the fetch guard. Fresh needs more than 300000 ms left, so exactly five
        // minutes left means a refetch.
        if (hit != null && tier !in deliveredThis && fresh(hit, now)) {
            markDelivered(tier)
            return Action.Deliver(hit)
        }
        // Since the backoff is armed when a fetch starts, it also stops a second fetch of the same
        // tier while one is still in flight.
        if ((busyUntil[tier] ?: 0L) > now) return Action.None
        busyUntil[tier] = now + FAILURE_BACKOFF_MS
        return Action.Fetch(tier)
    }

    /**
     * Record a completed fetch for [tier]. Returns [answer] to deliver, or null when the
     * fetch failed (backoff armed by [onReport]) or [generation] is no longer current
     * (the answer is still cached).
     */
    fun onFetched(tier: String, answer: DeckMediaUrls?, generation: Int): DeckMediaUrls? {
        if (answer == null) return null
        cache[tier] = answer
        if (this.generation != generation) return null // stale generation: cached for later
        // This replaces the 30 s backoff armed at fetch start. For example, a success at t=10000
        // allows a refetch from t=12000.
        busyUntil[tier] = now() + ANSWERED_WINDOW_MS
        markDelivered(tier)
        return answer
    }

    private fun markDelivered(tier: String) {
        deliveredThis += tier
        answeredThis = true
        answeredAny = true
    }

    /** A map is fresh until [REFRESH_MARGIN_MS] before its expiry; one without expiry always is. */
    private fun fresh(urls: DeckMediaUrls, now: Long): Boolean =
        urls.expiresAtMs == null || urls.expiresAtMs - now > REFRESH_MARGIN_MS

    /** One decision from a report: deliver a cached map, fetch the tier, or stay quiet. */
    sealed interface Action {
        data class Deliver(val answer: DeckMediaUrls) : Action
        data class Fetch(val tier: String) : Action
        data object None : Action
    }

    companion object {

        /** After a delivery, a repeat fetch of the same tier waits this long. */
        const val ANSWERED_WINDOW_MS = 2_000L

        /** After starting a fetch (and so after a failed one), a repeat fetch waits this long. */
        const val FAILURE_BACKOFF_MS = 30_000L

        /** A cached map is refetched this long before its expiry. */
        const val REFRESH_MARGIN_MS = 5L * 60 * 1000
    }
}
