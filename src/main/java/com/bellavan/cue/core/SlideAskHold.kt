package com.bellavan.cue.core

/**
 * Decides what "your asks" stand for across an advance.
 *
 * A packet that carries no slide/asks/inlineInput is treated as "the host
 * hasn't spoken about the asks at all":
 *
 *  - a slide-less packet for the **same** slide leaves the hold alone;
 *  - a slide-less packet for a **different** slide drops the asks and marks
 *    the hold as not known;
 *  - a packet naming the **same** slide + same values changes nothing
 *    ([fold] returns `this`);
 *  - any other packet naming a slide replaces the hold.
 */
data class SlideAskHold(
    val slideIndex: Int?,
    val asks: List<String>,
    val inlineInput: List<String>,
    /** True once a packet has named this slide's asks; false in [NONE]. */
    val known: Boolean,
) {
    /**
     * Fold one published packet into a new hold.
     *
     * `carriesSlideFields` means the packet named the slide, and asks only
     * travel with a slide, so slide-less implies asks-less as well.
     */
    fun fold(
        slideIndex: Int,
        carriesSlideFields: Boolean,
        asks: List<String>,
        inlineInput: List<String>,
    ): SlideAskHold =
        when {
            !carriesSlideFields -> {
                // Nothing about asks. Only forget them if the host has left
                // THAT slide.
                if (slideIndex == this.slideIndex) {
                    this
                } else {
                    // A new slide with no fields means its asks are unknown, not empty; known =
                    // false ensures the next packet naming them replaces this hold.
                    SlideAskHold(slideIndex, emptyList(), emptyList(), known = false)
                }
            }
            // Handing back the same instance lets callers detect "no change". An unknown hold is
            // always replaced, even by equal values.
            known &&
            slideIndex == this.slideIndex &&
            asks == this.asks &&
            inlineInput == this.inlineInput ->
                this
            else ->
                SlideAskHold(slideIndex, asks, inlineInput, known = true)
        }

    companion object {
        /**
         * slideIndex is null, so any first packet, with or without fields, differs from it.
         */
        val NONE: SlideAskHold = SlideAskHold(null, emptyList(), emptyList(), known = false)
    }
}
