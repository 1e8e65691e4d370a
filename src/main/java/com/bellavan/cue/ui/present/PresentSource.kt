package com.bellavan.cue.ui.present

/**
 * Which decks may present, and which version: a published deck presents its published
 * artifact; a never-published DOCUMENT deck cannot present; any other never-published deck
 * presents as a draft rehearsal.
 */
object PresentSource {
    enum class Mode {
        Published,         // the published artifact
        DraftRehearsal,    // a never-published, non-document deck
        NeedsPublish       // a never-published DOCUMENT: cannot present
    }

    /** Published is checked FIRST (kind-agnostic), so a published deck never drops to
     * NeedsPublish when the kind is missing; never-published DOCUMENT is needs-publish;
     * everything else is draft-rehearsal.
     */
    fun mode(
        kind: String?,
        isPublished: Boolean,
        hasArtifactUrl: Boolean
    ): Mode =
        if (isPublished && hasArtifactUrl) Mode.Published
        else if (kind?.lowercase() == "document") Mode.NeedsPublish
        else Mode.DraftRehearsal

    /** Every mode except NeedsPublish presents; an unknown (null) mode does not. */
    fun canPresent(mode: Mode?): Boolean = mode != null && mode != Mode.NeedsPublish

    /**
     * The Present button's mode. A known `detailMode` wins; otherwise an owned row with no
     * failed detail derives the mode from the row's kind and raw publish state
     * (`rowStatus`, e.g. "published"). Returns null while unresolved.
     */
    fun buttonMode(
        detailMode: Mode?,
        detailFailed: Boolean,
        ownedRow: Boolean,
        rowKind: String?,
        rowStatus: String?
    ): Mode? {
        // A known detail mode always wins, even when detailFailed is set or the row status
        // disagrees.
        if (detailMode != null) return detailMode
        if (ownedRow && !detailFailed) {
            // A row has no artifact URL, so a "published" status in any letter case stands in for
            // both flags. A null or any other status counts as unpublished.
            val published = rowStatus?.lowercase() == "published"
            return mode(kind = rowKind, isPublished = published, hasArtifactUrl = published)
        }
        // An unowned row, or a failed detail with no mode, stays unresolved, so canPresent returns
        // false.
        return null
    }

    /** Whether a deck may be cast: only a confidently unpublished DOCUMENT deck is refused;
     * a card with no known kind, or an unpublished non-document deck, stays castable.
     */
    fun castAdmits(kind: String?, isPublished: Boolean): Boolean =
        isPublished || kind?.lowercase() != "document"
}
