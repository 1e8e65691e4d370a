package com.bellavan.cue.ui.live

/** The rendered caption text, with `liveFrom` marking where its live part begins. */
data class CaptionWindowText(val text: String, val liveFrom: Int)
