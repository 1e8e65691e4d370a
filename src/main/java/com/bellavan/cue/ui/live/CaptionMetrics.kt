package com.bellavan.cue.ui.live

/** Caption font size and line height. */
data class CaptionMetrics(val size: Float, val lineHeight: Float) {
    companion object {
        /**
         * Landscape uses a slightly smaller size and tighter line height.
         */
        val PORTRAIT = CaptionMetrics(20f, 27f)
        val LANDSCAPE = CaptionMetrics(19f, 25f)
    }
}
