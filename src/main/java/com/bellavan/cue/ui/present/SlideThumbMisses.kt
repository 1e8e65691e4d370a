package com.bellavan.cue.ui.present

import java.util.HashSet

/**
 * The set of [SlideThumbKey]s already known NOT to have a full-size image. An absent marker
 * means "unknown — try" (default-allow), an observed miss means "skip the request".
 *
 * A success is deliberately not recorded: only a definitive miss is remembered.
 */
class SlideThumbMisses {
    /**
     * Keys are stored as their cacheKey string, so two SlideThumbKeys with equal fields share one
     * marker.
     */
    private val missing = HashSet<String>()

    @Synchronized fun isMissing(key: SlideThumbKey): Boolean = missing.contains(key.cacheKey)

    /** Record a definitive miss; never records a status [SlideThumbs.isMissing] didn't accept. */
    @Synchronized fun record(key: SlideThumbKey, status: Int?) {
        // A null or non-404 status records nothing, so a failed request is tried again next time.
        if (SlideThumbs.isMissing(status)) missing.add(key.cacheKey)
    }

    /** Forget every recorded miss. */
    @Synchronized fun clear() = missing.clear()
}
