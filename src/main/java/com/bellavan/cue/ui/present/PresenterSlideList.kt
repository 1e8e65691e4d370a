package com.bellavan.cue.ui.present

import com.bellavan.cue.core.DeckManifest
import com.bellavan.cue.core.LocalizedString
import com.bellavan.cue.core.ViewerBundle
import com.bellavan.cue.ui.viewer.SlideNav
import com.bellavan.cue.ui.viewer.SlideRow

/**
 * What the presenter's slide list knows about the deck, and where it decides:
 *  - whether names/hiding are offered at all (only on the [owner] path),
 *  - which `navTitle` string a row shows in the presenter's talk language.
 *
 * [sourceOrder] is the board-index list for the deck's source order, `null` when not known.
 */
data class PresenterSlideList(
    val navTitles: List<LocalizedString> = emptyList(),
    val hidden: List<Boolean> = emptyList(),
    val defaultLang: String? = null,
    val owner: Boolean = true,
    val served: Boolean = false,
    val sourceOrder: List<Int>? = null,
    /** Whether rows show their rendered-slide thumbnail. */
    val thumbs: Boolean = true,
) {
    /** Aligned hidden flags, empty off the owner path. */
    fun hiddenFor(count: Int): List<Boolean> =
        if (owner) SlideNav.alignedHidden(hidden, count) else emptyList()

    /** The presenter-language title for board [index], or null when names aren't offered. */
    fun titleFor(
        index: Int,
        count: Int,
        lang: String?,
    ): String? {
        // Off the owner path no title is offered, so rows fall back to the untitled label even
        // when titles exist.
        if (!owner) return null
        // Titles are aligned to count before lookup, and getOrNull turns an index past the aligned
        // list into null rather than a throw.
        val aligned = SlideNav.alignedTitles(navTitles, count)
        return SlideNav.titleText(aligned.getOrNull(index), lang, defaultLang)
    }

    /** The shared rows builder applied to this context. */
    fun rows(
        count: Int,
        lang: String?,
        untitled: (Int) -> String,
    ): List<SlideRow> = PresenterJump.rows(count, hiddenFor(count), untitled) { titleFor(it, count, lang) }

    companion object {
        /** No metadata: empty names and hides, default flags. */
        val NONE = PresenterSlideList()

        /** A freshly opened bundle: the owner tier carries the names/hides + `sourceIndex`;
         *  every other tier is read-only, without names, hides or `sourceIndex`. */
        fun fromBundle(bundle: ViewerBundle): PresenterSlideList =
            if (bundle.tier == "owner") {
                // Only this owner-bundle branch sets served = true; fromDraft and NONE keep it
                // false.
                PresenterSlideList(
                    navTitles = bundle.navTitles,
                    hidden = bundle.hidden,
                    defaultLang = bundle.defaultLang,
                    owner = true,
                    served = true,
                    sourceOrder = bundle.sourceIndex,
                )
            } else {
                // Non-owner tiers keep only defaultLang; owner = false also makes hiddenFor empty
                // and titleFor null whatever data is present.
                PresenterSlideList(defaultLang = bundle.defaultLang, owner = false, served = false)
            }

        /** The live draft manifest (or none) as an owner-path list. */
        fun fromDraft(manifest: DeckManifest?): PresenterSlideList =
            PresenterSlideList(
                navTitles = manifest?.navTitles.orEmpty(),
                hidden = manifest?.hidden.orEmpty(),
                defaultLang = manifest?.defaultLang,
                owner = true,
                served = false,
            )
    }
}
