package com.bellavan.cue.ui.present

import com.bellavan.cue.core.DeckDetail

/**
 * Gates the start-overlap prep deploy: it may fire only on the plain presenter path of a
 * published deck. Grantees and preset rooms never overlap.
 */
internal object PresentStartOverlap {
    /** True only when the deck resolves to [PresentSource.Mode.Published]. */
    fun mayOverlap(
        grantee: Boolean,
        presetRoomId: String?,
        passedDetail: DeckDetail?,
        rowKind: String?,
        rowStatus: String?
    ): Boolean {
        if (grantee) return false
        // A preset room id counts only when presetRoomIdOrNull returns non-null.
        if (PresentLogic.presetRoomIdOrNull(presetRoomId) != null) return false
        // Prefer the opened detail; without one, fall back to the row's kind and status.
        val mode = passedDetail?.let {
            // A missing kind on the detail falls back to the row's kind.
            PresentSource.mode(it.kind ?: rowKind, it.isPublished, it.hasPublishedVersion)
        } ?: run {
            // This uses the same row fallback as PresentSource.buttonMode, but without its
            // owned-row and failed-detail checks.
            val published = rowStatus?.lowercase() == "published"
            PresentSource.mode(kind = rowKind, isPublished = published, hasArtifactUrl = published)
        }
        // DraftRehearsal and NeedsPublish both return false.
        return mode == PresentSource.Mode.Published
    }

    /** Keep only a resolved source that is not a rehearsal. */
    fun keep(sourceResolved: Boolean, isRehearsal: Boolean): Boolean = sourceResolved && !isRehearsal
}
