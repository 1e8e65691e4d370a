package com.bellavan.cue.ui.viewer

/**
 * Pure swipe-gesture navigation math for the native slide viewer.
 *
 * A swipe commits only once its horizontal travel crosses the threshold; shorter or non-finite travel snaps back.
 */
object SlideSwipe {

    /**
     * Direction a horizontal swipe commits, given its TOTAL travel in px (negative = leftward):
     * `+1` for the next slide when travel is leftward past the threshold, `-1` for the previous slide
     * when rightward past it, otherwise `0` (snap back), including for non-finite travel.
     */
    fun navDelta(totalDxPx: Float, thresholdPx: Float): Int = when {
        !totalDxPx.isFinite() -> 0
        // The comparisons are strict, so travel exactly equal to the threshold snaps back rather
        // than committing.
        totalDxPx < -thresholdPx -> +1 // leftward — next slide
        totalDxPx > thresholdPx -> -1  // rightward — previous slide
        else -> 0
    }
}
