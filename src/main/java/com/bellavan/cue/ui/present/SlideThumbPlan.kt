package com.bellavan.cue.ui.present

/**
 * The per-deck prefetch plan — navigator order → source slide index.
 */
data class SlideThumbPlan(
    val account: String,
    val deckId: String,
    val versionId: String,
    /** `sourceOrder[navI]` = the source slide index `slide-thumb` wants, for each navigator index. */
    val sourceOrder: List<Int>,
) {
    /** The cache identity for the slide at [displayIndex], or null when there is no
     *  map entry for it. */
    fun keyFor(displayIndex: Int): SlideThumbKey? {
        // A negative or too-large index gives null instead of throwing. With sourceOrder [2, 0,
        // 1], display index 0 maps to source slide 2.
        val sourceIndex = sourceOrder.getOrNull(displayIndex) ?: return null
        return SlideThumbKey(account, deckId, versionId, sourceIndex)
    }

    /** The un-prefixed GET path for [key]'s slide image. */
    fun path(key: SlideThumbKey): String = "/api/decks/${key.deckId}/slide-thumb/${key.sourceIndex}"
}
