package com.bellavan.cue.ui.viewer

/**
 * One row in the slide-picker sheet. `number` is the displayed numeral under the active numbering,
 * `index` is the 0-based slot, and `hidden` marks a hidden slide in presenter mode.
 */
data class SlideRow(
    val index: Int,
    val number: Int,
    val title: String,
    val hidden: Boolean,
)
