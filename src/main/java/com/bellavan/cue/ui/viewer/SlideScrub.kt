package com.bellavan.cue.ui.viewer

/**
 * Pure math for the bottom rail's gesture scrub. A finger slides along a continuous [0, slotCount-1]
 * "position" that snaps to a slot on release.
 *
 * Lifting the finger above the rail past the fine-lift threshold widens the horizontal travel per slide so
 * each slide is precisely reachable; dropping it below the rail past the cancel threshold cancels the scrub.
 */
object SlideScrub {

    /** dp the finger must rise above the rail to enter fine-scrub mode. */
    const val FINE_LIFT_DP = 48f

    /** Minimum dp per slide during a fine-scrub lift. */
    const val FINE_DP_PER_SLIDE = 12f

    /** dp the finger must drop below the rail to CANCEL the scrub. */
    const val CANCEL_DROP_DP = 56f

    /** The slots the rail addresses, as original indices: every slide (presenter) or only the visible ones (reader). */
    fun slots(count: Int, hidden: List<Boolean>?, showsHidden: Boolean): List<Int> =
        if (showsHidden) (0 until maxOf(0, count)).toList() else SlideNav.visibleOrder(count, hidden)

    /** Where a gesture starts: the active slot's position among [slots], or for a slot not in [slots] the first slot after it (else the last). */
    fun startPosition(currentIndex: Int, slots: List<Int>): Float {
        // An empty rail starts at 0, which target() then maps to null.
        if (slots.isEmpty()) return 0f
        val own = slots.indexOf(currentIndex)
        if (own >= 0) return own.toFloat()
        val after = slots.indexOfFirst { it > currentIndex }
        // With slots [0, 2, 4], current 3 starts at position 2 (slot 4), and current 5 past the
        // end also gives the last position, 2.
        return (if (after < 0) slots.size - 1 else after).toFloat()
    }

    /**
     * Accumulate a horizontal finger delta into the scrub [position] (in slot units), clamped to [0, slotCount-1].
     * Each slot spans [trackWidthPx] / [slotCount]; once [liftPx] reaches [fineLiftPx] the per-slot travel is at
     * least [finePxPerSlide]. Non-finite deltas, an empty track or [slotCount] ≤ 1 leave the position only clamped.
     */
    fun advance(
        position: Float,
        dxPx: Float,
        liftPx: Float,
        slotCount: Int,
        trackWidthPx: Float,
        fineLiftPx: Float,
        finePxPerSlide: Float,
    ): Float {
        if (slotCount <= 1 || trackWidthPx <= 0f || !dxPx.isFinite()) {
            // maxOf keeps the upper bound at least 0, because coerceIn throws when min exceeds max
            // and slotCount can be 0.
            return position.coerceIn(0f, maxOf(0, slotCount - 1).toFloat())
        }
        // For example, a 360 px track with 30 slots gives 12 px of travel per slot.
        val base = trackWidthPx / slotCount
        // Fine lift only ever widens travel. With a base of 4 px and a fine setting of 36 px, each
        // slide takes 36 px of finger movement.
        val px = if (liftPx >= fineLiftPx) maxOf(base, finePxPerSlide) else base
        return (position + dxPx / px).coerceIn(0f, (slotCount - 1).toFloat())
    }

    /** The slot a (fractional) [position] snaps to. Nearest, clamped; null for an empty deck. */
    fun target(position: Float, slots: List<Int>): Int? {
        if (slots.isEmpty()) return null
        // Math.round rounds half up, so 1.5 snaps to index 2. The clamp covers positions outside
        // the rail.
        return slots[Math.round(position).coerceIn(0, slots.size - 1)]
    }

    /** True when the finger has dropped past the cancel threshold. */
    fun isCancelled(dropPx: Float, cancelDropPx: Float): Boolean = dropPx >= cancelDropPx
}
