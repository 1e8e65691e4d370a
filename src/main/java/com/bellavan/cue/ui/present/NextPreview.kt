package com.bellavan.cue.ui.present

import com.bellavan.cue.ui.viewer.SlideNav

/** Pure next-visible logic for the speaker's next-slide preview. */
object NextPreview {
  /**
   * Next slide index to preview. Skips hidden slides, holding on the
   * current slide (clamped into the deck) when there is no later
   * visible one.
   */
  fun nextSlideIndex(current: Int, slideCount: Int, hidden: List<Boolean>? = null): Int {
    // An empty deck never reaches SlideNav and previews index 0.
    if (slideCount <= 0) return 0
    // With no later visible slide, current is clamped into the deck. For example, -1 becomes 0,
    // and 12 in a 10-slide deck becomes 9.
    return SlideNav.nextVisible(current, slideCount, hidden)
      ?: minOf(maxOf(current, 0), slideCount - 1)
  }

  /** True when no visible slide follows [current]. */
  fun isAtEnd(current: Int, slideCount: Int, hidden: List<Boolean>? = null): Boolean =
    SlideNav.nextVisible(current, slideCount, hidden) == null
}
