package com.bellavan.cue.ui.present

/**
 * Pure policy for loading real slide images on Online Present. Every decision lives here,
 * free of Android types, so it can be tested on the plain JVM.
 */
object SlideThumbs {
    /** Concurrent full-size fetches per background batch. */
    const val MAX_CONCURRENT: Int = 4

    /**
     * Build the plan for one deck, or null when there is nothing safe to fetch:
     * - a rehearsal session;
     * - a deck that is not owned, not served, or has no thumbs;
     * - `count <= 0` or `navTitles.size != count` (images would drift off their slides);
     * - a missing or empty version id, account or deck id;
     * - a `sourceOrder` that is not a permutation of `0..count-1`.
     */
    fun plan(
        list: PresenterSlideList,
        count: Int,
        isRehearsal: Boolean,
        deckId: String,
        versionId: String?,
        account: String?,
    ): SlideThumbPlan? {
        if (isRehearsal || !list.owner || !list.served || !list.thumbs) return null
        // If the title count disagrees with count, navigator positions cannot be matched to
        // slides, so nothing is fetched.
        if (count <= 0 || list.navTitles.size != count) return null
        // Past this check, versionId and account are smart-cast to non-null String for the plan.
        if (versionId.isNullOrEmpty() || account.isNullOrEmpty() || deckId.isEmpty()) return null
        val sourceOrder = sourceOrder(list.sourceOrder, count) ?: return null
        return SlideThumbPlan(account, deckId, versionId, sourceOrder)
    }

    /**
     * Validate a per-slide map against [count]. `null` is the IDENTITY order (`[0..count-1]`);
     * a carried map must be a permutation OF `0..count-1`. A mismatch returns null so the caller
     * loads no images at all — never a wrong thumbnail.
     */
    fun sourceOrder(order: List<Int>?, count: Int): List<Int>? {
        // With no map, the order is the identity. For count 3 that is [0, 1, 2].
        if (order == null) return List(count) { it }
        // This check must come first because toSet drops duplicates. Without it, [0, 1, 2, 2] for
        // count 3 would pass the set comparison below.
        if (order.size != count) return null
        // Once the size equals count, equal sets mean each index appears exactly once. For count
        // 3, [0, 0, 2] fails here.
        if (order.toSet() != (0 until count).toSet()) return null
        return order
    }

    /**
     * Whether a result status means the image is genuinely absent (a 404) and should be
     * remembered. Any other status, or none, is not treated as a miss.
     */
    fun isMissing(status: Int?): Boolean = status == 404

    /**
     * Is the row's vertical span on-screen? Requires a positive window height, a positive
     * bottom, a top above the window's bottom edge, and a non-empty span.
     */
    fun isOnScreen(top: Float, bottom: Float, windowHeight: Int): Boolean =
        windowHeight > 0 && bottom > 0 && top < windowHeight && bottom > top
}
