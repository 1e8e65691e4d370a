package com.bellavan.cue.core.offline

/**
 * The coarse network state.
 *   - [Offline] when no internet-capable, validated network is available.
 *   - [Unmetered] iff the network reports `NET_CAPABILITY_NOT_METERED`.
 *   - [Metered] otherwise.
 */
enum class Connectivity {
    Offline,
    Metered,
    Unmetered,
    ;

    /**
     * True for both Metered and Unmetered.
     */
    val isOnline: Boolean
        get() = this != Offline
}
