package com.bellavan.cue.ui.live

/** A committed caption line. */
data class CaptionWindowFinal(
    val id: Int,
    val key: String? = null,
    val segment: CaptionSegment,
    val revised: Set<String> = emptySet(),
)
