/*
 * Lists the possible outcomes of an offline deck download.
 */
package com.bellavan.cue.core.offline

enum class OfflineDownloadOutcome {
    Stored,
    UpToDate,
    Failed,
    OverCap,
    Denied,
    Gone,
    Unreachable,
    DeferredForWifi,
}
