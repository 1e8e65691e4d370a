package com.bellavan.cue.ui.live

/**
 * The presenter's review-answers pager: [label] is the position text (e.g. "3 of 5") and
 * [onPrevious]/[onNext] move the viewed answer.
 */
class AnswerPager(
    val label: String,
    val onPrevious: () -> Unit,
    val onNext: () -> Unit,
)
