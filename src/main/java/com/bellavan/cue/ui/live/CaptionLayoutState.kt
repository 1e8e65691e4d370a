package com.bellavan.cue.ui.live

/** Whole layout. Immutable; advancing returns a new value. */
data class CaptionLayoutState(
    val view: String? = null,
    val width: Double = 0.0,
    /** Completed lines, oldest first. */
    val frozen: List<CaptionLayoutLine> = emptyList(),
    /** The line still being filled. Included in [lines]. */
    val open: CaptionLayoutLine? = null,
    val nextKey: Int = 1,
    // Resume point for the next advance: segment id and grapheme offset within it.
    val anchorId: Int = 1,
    val anchorOffset: Int = 0,
    /** Newest final id incorporated. */
    val lastFinalId: Int = 0,
) {
    /** Everything currently displayed, oldest first. */
    val lines: List<CaptionLayoutLine> get() = if (open != null) frozen + open else frozen

    /**
     * A null view and zero width mean a later advance with a set view or width resets the layout.
     */
    companion object { val EMPTY = CaptionLayoutState() }
}
