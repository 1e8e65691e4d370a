/*
 * Carries a deck report: position, counts, lang, and optional lists, flags and tier, which default
 * to empty, false or null.
 */
package com.bellavan.cue.ui.viewer

data class DeckReportPayload(
    val slideIndex: Int,
    val stepIndex: Int,
    val stepCount: Int,
    val count: Int,
    val lang: String?,
    val asks: List<String> = emptyList(),
    val reveals: List<String> = emptyList(),
    val inlineInput: List<String> = emptyList(),
    val sample: Boolean = false,
    val caps: List<String> = emptyList(),
    val tier: String? = null,
    val needsMediaUrls: Boolean = false,

    val carriesSlideFields: Boolean = true,
) {

    /**
     * True only when caps contains exactly "room".
     */
    val acceptsRoom: Boolean get() = caps.contains("room")
}
