package com.bellavan.cue.ui.live

/** One visual line: its text plus where in the wrapped sequence it begins. */
data class CaptionWrapLine(val text: String, val at: Int)
