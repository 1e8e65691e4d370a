package com.bellavan.cue.ui.decks

import com.bellavan.cue.R
import com.bellavan.cue.core.Deck
import com.bellavan.cue.core.UiText
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl

/**
 * Every property has a default, so a payload missing any field still decodes, and the defaults
 * leave the card unauthorized and not openable.
 */
@Serializable
data class ShelfCard(
    val id: String = "",
    val title: String = "",
    val provenance: String = "shared", // "shared" | "saved"
    val senderEmail: String = "",
    val savedAt: String? = null,
    val languages: List<String> = emptyList(),
    val thumbUrl: String? = null,
    val gradient: String = "",
    val freshness: String? = null, // "new" | "updated" | null
    val href: String? = null,
    val authorized: Boolean = false,
    val saved: Boolean = false,
    val updatedAt: String? = null,
    val pinned: Boolean? = null,
    val pinnedAt: String? = null,
    /** True when this deck may be presented. */
    val canPresent: Boolean = false,
) {
    /**
     * A null pin is read as unpinned.
     */
    val isPinned: Boolean get() = pinned ?: false

    /** Offer "present" only where the card can be opened AND presented. */
    val offersPresent: Boolean get() = canPresent && isOpenable

    /** Return a copy with [pinned]/[pinnedAt] applied. */
    fun withPin(pinned: Boolean?, pinnedAt: String?) = copy(pinned = pinned, pinnedAt = pinnedAt)

    /**
     * An empty href counts as missing, so such a card gives no view URL and never offers present.
     */
    val isOpenable: Boolean get() = authorized && !href.isNullOrEmpty()

    /** One-line subtitle for the card. */
    val subtitle: UiText
        get() = when {
            // This check comes first so a card that is no longer authorized shows that, even when
            // saved.
            !authorized -> UiText.Res(R.string.decks_shelf_no_longer_available)
            // Any provenance other than "saved" falls through to the shared wording.
            provenance == "saved" -> if (!savedAt.isNullOrEmpty()) {
                UiText.Res(R.string.decks_shelf_saved_at, savedAt)
            } else {
                UiText.Res(R.string.decks_shelf_saved)
            }
            // An empty sender gets the generic line instead of a blank name.
            senderEmail.isEmpty() -> UiText.Res(R.string.picker_shared_with_you)
            else -> UiText.Res(R.string.picker_shared_by, senderEmail)
        }

    /** Badge text for the freshness chip; null = none. */
    val badgeText: UiText?
        get() = when (freshness) {
            "new" -> UiText.Res(R.string.decks_badge_new)
            "updated" -> UiText.Res(R.string.decks_badge_updated)
            else -> null
        }

    /** Absolute thumbnail URL against [origin], or null. */
    fun thumbUrlAgainst(origin: HttpUrl): HttpUrl? =
        thumbUrl?.takeIf { it.isNotEmpty() }?.let { origin.resolve(it) }

    /** Absolute view URL against [origin] for an openable card, or null. */
    fun viewUrlAgainst(origin: HttpUrl): HttpUrl? =
        if (isOpenable) href?.let { origin.resolve(it) } else null

    /** A [Deck] built from this card. */
    fun asDeck(): Deck = Deck(id, "", title, "published", "deck", thumbUrl, null, languages)
}
