package com.bellavan.cue.ui.live

/**
 * One display line.
 *
 * [liveFrom] is the UTF-16 offset in [text] where text from the partial segment begins;
 * it equals the text length when the whole line is final.
 */
data class CaptionLayoutLine(val key: Int, val text: String, val liveFrom: Int)
