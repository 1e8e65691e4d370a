/*
 * Holds one recognised utterance with its translations and packs it, with caller-supplied session
 * values, into a CaptionSegmentRequest.
 */
package com.bellavan.cue.ui.present

/** One recognised caption utterance with its translations. */
data class AzureCaptionSegment(
    val text: String,
    val lang: String,
    val texts: Map<String, String>,
    val final: Boolean,
    val detected: String?,
) {
    /**
     * Arguments are positional, with lang before text and slide last, so reordering
     * CaptionSegmentRequest's String parameters would still compile but swap values.
     */
    fun request(token: String, room: String, ts: Long, slide: Int, want: List<String>): CaptionSegmentRequest =
        CaptionSegmentRequest(token, room, lang, text, ts, final, texts, want, slide)
}
