package com.bellavan.cue.ui.live

/** The visible layer: committed lines plus the current partial. */
data class CaptionWindowState(
    val finals: List<CaptionWindowFinal> = emptyList(),
    val partial: CaptionSegment? = null,
    val lastEventAt: Double = 0.0,
) {
    /**
     * Ignores lastEventAt; a state with only a timestamp still counts empty.
     */
    val isEmpty: Boolean get() = finals.isEmpty() && partial == null

    companion object {
        val EMPTY = CaptionWindowState()
    }
}
