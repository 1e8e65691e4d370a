package com.bellavan.cue.ui.present

/**
 * Identity for one full-size slide image. Two keys are the same entry iff every field
 * matches, so a fresh [versionId] — or a different account / deck / source slide — never
 * hands back an image cached under another identity.
 */
data class SlideThumbKey(
    val account: String,
    val deckId: String,
    /** [SlideThumbs.plan] never emits with "". */
    val versionId: String,
    /** The source slide index `GET /api/decks/:id/slide-thumb/:slide` wants. */
    val sourceIndex: Int,
) {
    /** The slide-thumb cache's own namespace. */
    val cacheKey: String get() = "slide-thumb:$account:$deckId:$versionId:$sourceIndex"
}
