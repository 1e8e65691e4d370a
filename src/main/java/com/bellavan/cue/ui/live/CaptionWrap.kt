package com.bellavan.cue.ui.live

/** Result of wrapping captions into lines. */
data class CaptionWrap(
    val lines: List<CaptionWrapLine>,
    val open: CaptionWrapLine,
    val consumed: Int,
)
