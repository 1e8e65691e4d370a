package com.bellavan.cue.core

/**
 * The media-tier seam: resolves a declared media tier to the host's media urls.
 * A null answer means there is nothing to deliver for that tier.
 */
interface DeckMediaSource {

    /** Fetch the media urls for [tier]; null on any failure. */
    suspend fun mediaUrls(tier: String): DeckMediaUrls?

    /** The tier to declare, given the tier that was reported. */
    fun pinTier(reportedTier: String): String?

    /** Whether a report that does not ask for media urls is answered anyway. Default false. */
    val answerUnasked: Boolean get() = false
}
