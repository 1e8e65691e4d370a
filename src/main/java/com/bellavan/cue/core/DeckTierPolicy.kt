package com.bellavan.cue.core

// Decides the phone-vs-desktop pin tier from the stored selection and the phone's current network state.
object DeckTierPolicy {
    // "Slow" = a downstream bandwidth below this many kbps. An unknown bandwidth (0) is not treated as slow.
    const val SLOW_KBPS = 3_000

    // A stored selection is recorded as a phone pin. Otherwise desktop, unless the network is not validated, is metered with data saver on, or is measurably slow — then no pin (null).
fun pin(stored: Boolean, reportedTier: String, net: MediaNetState): String? {
    // reportedTier is never read; a stored selection wins even on an unvalidated or slow network.
    if (stored) return "phone"
    if (!net.validated) return null
    if (net.metered && net.dataSaver) return null
    // Example: 2_999 kbps is slow; 3_000 and 0 are not.
    if (net.downstreamKbps in 1 until SLOW_KBPS) return null
    return "desktop"
}
}
