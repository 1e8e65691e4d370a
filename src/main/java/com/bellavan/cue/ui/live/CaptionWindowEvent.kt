/*
 * Inputs to CaptionWindow.reduce: a partial or final segment, a per-language revision of the
 * newest final, or a clear.
 */
package com.bellavan.cue.ui.live

sealed interface CaptionWindowEvent {
    data class Segment(
        val segment: CaptionSegment,
        val final: Boolean,
        val key: String? = null,
    ) : CaptionWindowEvent

    data class Revise(val ts: Double, val lang: String, val text: String) : CaptionWindowEvent

    data class Clear(val ts: Double? = null) : CaptionWindowEvent
}
