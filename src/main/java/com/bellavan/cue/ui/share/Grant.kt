package com.bellavan.cue.ui.share

import com.bellavan.cue.R
import com.bellavan.cue.core.UiText
import kotlinx.serialization.Serializable

/** One access grant on a deck. `ref` defaults to the current version. */
@Serializable
data class Grant(
    val id: String = "",
    val deckId: String = "",
    val email: String = "",
    val ref: GrantRef = GrantRef.current,
    val canComment: Boolean = false,
    val canPresent: Boolean = false,
    val canFork: Boolean = false,
    val canEdit: Boolean = false,
    val hideNotes: Boolean = false,
    val presentUntil: String? = null,
    val history: Boolean = false,
    val createdAt: String? = null,
    val notifiedAt: String? = null,
    val revokedAt: String? = null,
) {
    /**
     * An empty revokedAt counts as not revoked, the same as null.
     */
    val isActive: Boolean get() = revokedAt.isNullOrEmpty()
    val rung: GrantRung get() = GrantRung.of(canPresent, canFork, canEdit)
    val caps: GrantCaps get() = GrantCaps(canComment, canPresent, canFork, canEdit)
    /**
     * Keeps only the first 10 characters, the date prefix of a longer timestamp. Values shorter
     * than 10 characters give null rather than a partial date.
     */
    val presentUntilDate: String? get() = presentUntil?.takeIf { it.length >= 10 }?.substring(0, 10)

    /** Swaps in the direct part of [reason]'s permissions. Without a `direct` part, returns `this`. */
    fun directView(reason: GrantReasons?): Grant {
        val d = reason?.direct ?: return this
        // Identity, ref and timestamps are kept; only permission fields change.
        return copy(
            canComment = d.canComment, canPresent = d.canPresent, canFork = d.canFork,
            canEdit = d.canEdit, hideNotes = d.hideNotes, presentUntil = d.presentUntil, history = d.history,
        )
    }

    /** Badge for the grant's ref: null for the current edition, otherwise the edition, the pinned
     *  version's 1-based ordinal in `versionIds`, or a plain pinned badge when it isn't found. */
    fun refBadge(versionIds: List<String>): UiText? {
        if (ref.kind == "edition") return if (ref.value == "current") null else UiText.Res(R.string.share_ref_edition, ref.value)
        // Any ref kind other than "edition" is looked up as a version id. Index 0 shows as 1.
        val idx = versionIds.indexOf(ref.value)
        return if (idx >= 0) UiText.Res(R.string.share_ref_pinned_version, idx + 1) else UiText.Res(R.string.share_ref_pinned)
    }
}
