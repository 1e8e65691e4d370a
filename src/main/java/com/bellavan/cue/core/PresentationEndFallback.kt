package com.bellavan.cue.core

/**
 * Pure status-code decisions for ending a presentation, kept free of android.net.Uri/Context so
 * they're unit-testable.
 */
object PresentationEndFallback {
    /** True when the delete returned 2xx, 404 or 410 — the record is gone either way. */
    fun recordIsGone(deleteStatus: Int): Boolean =
        deleteStatus in 200..299 || deleteStatus == 404 || deleteStatus == 410

    /** True when the credential mint returned 410 — the presentation is already gone. */
    fun isPresentationGone(mintStatus: Int): Boolean = mintStatus == 410
}
