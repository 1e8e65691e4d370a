package com.bellavan.cue.core

/**
 * Filter over network `onAvailable` callbacks. The baseline (networks live at
 * registration) is remembered, and the first `onAvailable` for each baseline
 * network is suppressed as a replay.
 */
class NetworkArrivalGate<T>(baseline: Collection<T>) {
    /**
     * Copied into a set, so duplicates collapse to one pending replay.
     */
    private val pending = baseline.toMutableSet()

    /** `false` for the first arrival of a still-pending baseline network;
     *  `true` otherwise. */
    fun onAvailable(network: T): Boolean = !pending.remove(network)

    /** A lost network is no longer awaiting its baseline replay. */
    fun onLost(network: T) {
        // After a loss, a later arrival of that network passes as real.
        pending.remove(network)
    }
}
