package com.bellavan.cue.core

import java.util.LinkedHashMap
import java.util.UUID

/**
 * A small in-memory registry of pending viewer arrivals, keyed by a nonce that rides the nav route
 * instead of any URL. The route carries only `(deckId, nonce)`; the screen redeems the nonce to
 * learn the arrived-on URL and its credentials.
 *
 * Bounded to [MAX_ENTRIES] with FIFO eviction. A nonce that was never stored, or was evicted,
 * redeems to `null`; callers treat that as "no arrival". Nothing persists.
 */
object ViewerArrivals {
    const val MAX_ENTRIES = 8

    private val lock = Any()
    private val entries = LinkedHashMap<String, ViewerArrival>()

    /** Stash [arrival] and hand back the nonce to embed in the navigation route. */
    fun put(arrival: ViewerArrival): String = synchronized(lock) {
        val nonce = UUID.randomUUID().toString()
        entries[nonce] = arrival
        // Evict oldest-first (LinkedHashMap iterates in insertion order) past the cap.
        while (entries.size > MAX_ENTRIES) {
            val oldest = entries.keys.firstOrNull() ?: break
            entries.remove(oldest)
        }
        nonce
    }

    /** Redeem [nonce] without consuming it, `null` when absent (evicted, or never stored). */
    fun peek(nonce: String?): ViewerArrival? =
        if (nonce.isNullOrEmpty()) null else synchronized(lock) { entries[nonce] }

    fun clear() = synchronized(lock) { entries.clear() }

    val size: Int get() = synchronized(lock) { entries.size }
}
